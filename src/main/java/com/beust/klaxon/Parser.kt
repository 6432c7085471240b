package com.beust.klaxon

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.io.StringReader
import java.nio.charset.Charset
import java.util.Collections

/**
 * Builds a JSON tree by passing each lexer token through a state machine keyed on (Status, Type);
 * every handler returns the next World.
 */
class Parser {
  var verbose: Boolean = false
      private set

  fun log(s: String) {
    if (verbose) println("[Parser2] $s")
  }

  /**
   * The builder is copied to a String; use closes the reader after parsing.
   */
  fun parse(rawValue: StringBuilder): Any? = StringReader(rawValue.toString()).use { parse(it) }

  /**
   * use closes the file stream even when parsing throws.
   */
  fun parse(fileName: String): Any? = FileInputStream(File(fileName)).use { parse(it) }

  /**
   * Defaults to UTF-8; the stream is not closed here, so the caller still owns it.
   */
  fun parse(inputStream: InputStream, charset: Charset = Charsets.UTF_8): Any?
      = parse(InputStreamReader(inputStream, charset))

  fun parse(reader: Reader) : Any? {
    val sm = StateMachine<Status, Type, World>()

    // State machine steps

    // Valid JSON values are "ROOT" values (don't need to be inside of an object or array) or
    // values inside of an array

    // ROOT value
    // No root, single value must convert to root object
    sm.put(Status.INIT, Type.VALUE, { world, token ->
      world.addValue(token.value)
    })

    // Top-level object
    sm.put(Status.INIT, Type.LEFT_BRACE, { world, _ ->
      val value = JsonObject()
      // The enclosing container (null at top level) is pushed so the matching close can return to
      // it.
      var newWorld = World(Status.IN_OBJECT, value, world.stack + world.rootObject)
      if (world.rootObject != null) newWorld = newWorld.addValue(value)
      newWorld
    })

    // Top-level array
    sm.put(Status.INIT, Type.LEFT_BRACKET, { world, _ ->
      val value = JsonArray<Any>()
      var newWorld = World(Status.IN_ARRAY, value, world.stack + world.rootObject)
      if (world.rootObject != null) newWorld = newWorld.addValue(value)
      newWorld
    })

    // Processed 'value' at VALUE state, then at EOF state
    sm.put(Status.IN_FINISHED_VALUE, Type.EOF, { world, _ ->
      world
    })

    // Separator between object members
    sm.put(Status.IN_OBJECT, Type.COMMA, { world, _ ->
      world
    })

    // Key of an object member
    sm.put(Status.IN_OBJECT, Type.VALUE, { world, token ->
      world.addValue(token.value)
    })

    // End of an object
    sm.put(Status.IN_OBJECT, Type.RIGHT_BRACE, { world, _ ->
      val rootObject = world.rootObject!!
      // On close, the stack head becomes the current container again and its type picks the next
      // state; with an empty stack this object was the top-level value, so parsing is finished.
      val (targetState, currentObject) =
          if (world.stack.size > 0)
            Pair(if (world.stack[0] is JsonArray<*>) Status.IN_ARRAY else Status.IN_OBJECT,
                world.stack[0])
          else
            Pair(Status.IN_FINISHED_VALUE, null)
      // drop(1) pops the head just restored, then the finished object is added into that parent (an object
      // parent took it in when it was opened).
      World(targetState, currentObject, world.stack.drop(1), null, null).let { if (currentObject is JsonObject) it else it.addValue(rootObject) }
    })

    // We should not encounter an RIGHT_BRACE in the INIT state

    // = IN_OBJECT, COLON
    sm.put(Status.PASSED_PAIR_KEY, Type.COLON, { world, _ ->
      world
    })

    // = IN_OBJECT, VALUE
    sm.put(Status.PASSED_PAIR_KEY, Type.VALUE, { world, token ->
      world.addValue(token.value)
    })

    // via IN_OBJECT, COLON, LEFT_BRACKET
    sm.put(Status.PASSED_PAIR_KEY, Type.LEFT_BRACKET, { world, _ ->
      val newRoot = world.rootObject as JsonObject

      val newValue = JsonArray<Any>()
      val newRootObject = newRoot.addValue(world.currentKey, newValue)

      World(Status.IN_ARRAY, newValue, listOf(newRootObject) + world.stack)
    })

    // via IN_OBJECT, COLON, LEFT_BRACE
    sm.put(Status.PASSED_PAIR_KEY, Type.LEFT_BRACE, { world, _ ->
      val newRoot = world.rootObject as JsonObject

      val newValue = JsonObject()

      val newRootObject = newRoot.addValue(world.currentKey, newValue)

      // The parent already holds newValue under the current key, so members parsed later reach it
      // through the shared reference.
      World(Status.IN_OBJECT, newValue, listOf(newRootObject) + world.stack, null, null)
    })

    // JSON Arrays

    // after a value is complete; entering processing a value
    sm.put(Status.IN_ARRAY, Type.COMMA, { world, _ ->
      world
    })

    // Process a value in an array
    sm.put(Status.IN_ARRAY, Type.VALUE, { world, token ->
      world.addValue(token.value)
    })

    // Either at root `[ ]` or as object value `key: [ ]`
    sm.put(Status.IN_ARRAY, Type.RIGHT_BRACKET, { world, _ ->
      // This is a corner case for `[]`
      val rootObject = world.rootObject!!
      // Same pop as for a closing brace; nested, only an array parent takes the array in (an object parent
      // took it when it was opened), while at top level the root itself becomes the result.
      val (targetState, currentObject, arrayValue) =
          if (world.stack.size > 0)
            Triple(if (world.stack[0] is JsonArray<*>) Status.IN_ARRAY else Status.IN_OBJECT,
                world.stack[0],
                if (rootObject is JsonArray<*>) rootObject else null)
          else
            Triple(Status.IN_FINISHED_VALUE, null, rootObject)

      World(targetState, currentObject, world.stack.drop(1), null, null).let { if (currentObject is JsonObject) it else it.addValue(arrayValue) }
    })

    // array [{}], object = {key: [{}]}
    sm.put(Status.IN_ARRAY, Type.LEFT_BRACE, { world, _ ->
      val list = JsonArray<Any>()
      val immutableList = Collections.unmodifiableList(list)
      val rootObject = world.rootObject!!
      val newValue = JsonObject()

      if (rootObject is JsonArray<*> ||
          (rootObject is JsonObject && rootObject.isEmpty())) {
        // Inside an array, the array itself is pushed as the parent so the closing brace returns
        // to it.
        World(Status.IN_OBJECT, newValue, listOf(rootObject) + world.stack, null, null)
      } else {
        // In object state, `currentKey: {}`
        World(Status.IN_OBJECT, newValue, world.stack + immutableList, null, null
        ).addValue(rootObject)
      }
    })

    // array [[]], object = {key: [[]]}
    sm.put(Status.IN_ARRAY, Type.LEFT_BRACKET, { world, _ ->
      val newList = JsonArray<Any>()
      val immutableList = Collections.unmodifiableList(newList)
      if (world.rootObject != null) {
        World(Status.IN_ARRAY, newList, listOf(world.rootObject) + world.stack, null, null)
      } else {
        newList.add(immutableList)
        World(Status.IN_ARRAY, immutableList, world.stack, null, world.rootObject)
      }
    })

    val lexer = Lexer(reader)
    var world = World(Status.INIT)
    // A do-while, so the EOF token still reaches the state machine before the loop stops.
    do {
      val token = lexer.nextToken()
      log("Token: $token")
      world = sm.next(world, token)
    } while (token.tokenType != Type.EOF)

    // Holds the completed top-level value once EOF has been consumed.
    return world.result
  }

}
