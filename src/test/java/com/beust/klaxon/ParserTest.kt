/*
 * Tests Parser on JSON input. The first test parses one nested document and checks key order,
 * string escapes, Int against Long, exponent numbers, booleans, a present null and nested objects
 * and arrays. The second uses one Parser for bare top-level values and empty or nested containers
 * read from a Reader, then for an InputStream and for a file path.
 */
package com.beust.klaxon

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.io.StringReader

class ParserTest {

    /**
     * The raw string keeps its backslashes, so the parser, not Kotlin, resolves the escapes in
     * name.
     */
    private val document = """
        {
          "name": "Vibration \"test\"\n\u00e9\\/",
          "count": 3, "big": 12345678901, "ratio": -2.5e1,
          "on": true, "off": false, "none": null,
          "owner": { "id": 7, "tags": ["a", "b"], "deep": { "list": [[1, [2]], {"x": {}}] } },
          "items": [ {"n": 1}, [], {"n": [2, {"m": null}]}, "last" ],
          "end": 0
        }
    """

    @Test
    fun parsesNestedDocument() {
        val json = Parser().parse(StringBuilder(document)) as JsonObject

        // Keys come back in document order, so the parsed object keeps insertion order.
        assertEquals(listOf("name", "count", "big", "ratio", "on", "off", "none", "owner", "items", "end"), json.keys.toList())
        assertEquals("Vibration \"test\"\n\u00e9\\/", json["name"])
        assertEquals(3, json["count"])
        // 12345678901 is above Int.MAX_VALUE (2147483647), so it comes back as Long while 3 at 453
        // stays Int.
        assertEquals(12345678901L, json["big"])
        // -2.5e1 is parsed as the Double -25.0.
        assertEquals(-25.0, json["ratio"])
        assertEquals(true, json["on"])
        assertEquals(false, json["off"])
        // containsKey tells a key present with null apart from a missing one, which json["none"]
        // alone cannot.
        assertTrue(json.containsKey("none"))
        assertNull(json["none"])
        // Parsed objects and arrays compare equal to plain maps and lists; 464 and 465 check that
        // their runtime types are still JsonArray and JsonObject.
        assertEquals(mapOf("id" to 7, "tags" to listOf("a", "b"),
                "deep" to mapOf("list" to listOf(listOf(1, listOf(2)), mapOf("x" to emptyMap<String, Any?>())))),
                json["owner"])
        assertEquals(listOf(mapOf("n" to 1), emptyList<Any>(), mapOf("n" to listOf(2, mapOf("m" to null))), "last"), json["items"])
        assertTrue(json["items"] is JsonArray<*>)
        assertTrue((json["owner"] as Map<*, *>)["deep"] is JsonObject)
        assertEquals(0, json["end"])
    }

    @Test
    fun parsesTopLevelValuesAndEverySource() {
        val parser = Parser()
        assertEquals(42, parser.parse(StringReader("42")))
        assertEquals("s", parser.parse(StringReader(" \"s\" ")))
        assertNull(parser.parse(StringReader("null")))
        assertEquals(emptyList<Any>(), parser.parse(StringReader("[]")))
        assertEquals(emptyMap<String, Any>(), parser.parse(StringReader("{}")))
        assertEquals(listOf(listOf(listOf<Any>())), parser.parse(StringReader("[[[]]]")))

        assertEquals(mapOf("a" to listOf(1)), parser.parse("""{"a":[1]}""".byteInputStream()))
        // The temp file is removed when the JVM exits; parse gets the path as a String.
        val file = File.createTempFile("parser", ".json").apply { writeText("""[{"a":{"b":1}}]"""); deleteOnExit() }
        assertEquals(listOf(mapOf("a" to mapOf("b" to 1))), parser.parse(file.path))
    }
}
