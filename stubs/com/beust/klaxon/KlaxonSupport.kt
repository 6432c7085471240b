/*
 * Stand-in for the Klaxon JSON library's parser support types: Status, Type, Token, Lexer, StateMachine, World,
 * JsonObject and JsonArray, written from the calls of the vendored com.beust.klaxon.Parser (no served Klaxon
 * release has these shapes).
 */
package com.beust.klaxon

import java.io.Reader
import java.math.BigInteger

/** Where the parser stands: before the first token, inside an object/array, after a key, after the whole value. */
enum class Status { INIT, IN_FINISHED_VALUE, IN_OBJECT, IN_ARRAY, PASSED_PAIR_KEY }

/** Token types: a scalar value (string, number, boolean, null), the punctuation and the end of input. */
enum class Type { VALUE, LEFT_BRACE, RIGHT_BRACE, LEFT_BRACKET, RIGHT_BRACKET, COMMA, COLON, EOF }

class Token(val tokenType: Type, val value: Any? = null) {
  override fun toString() = if (tokenType == Type.VALUE) "$tokenType($value)" else tokenType.toString()
}

/** A JSON object; members keep their order. */
class JsonObject : LinkedHashMap<String, Any?>() {
  /** Puts [value] under [key] and returns this object. */
  fun addValue(key: Any?, value: Any?): JsonObject {
    put(key as String, value)
    return this
  }
}

/** A JSON array. */
class JsonArray<T>(list: Collection<T> = emptyList()) : ArrayList<T>(list)

/**
 * The parser's state: [rootObject] is the container being filled, [stack] holds the enclosing containers,
 * [result] the finished top-level value and [currentKey] the object key that waits for its value.
 */
data class World(val state: Status, val rootObject: Any? = null, val stack: List<Any?> = emptyList(),
    val result: Any? = null, val currentKey: Any? = null) {

  /**
   * Adds a value to the current container: with no container the value is the finished result; an array
   * appends it; an object takes it as the next key, or, after a key, as that key's value.
   */
  fun addValue(value: Any?): World = when (rootObject) {
    null -> World(Status.IN_FINISHED_VALUE, null, stack, value, null)
    is JsonArray<*> -> {
      @Suppress("UNCHECKED_CAST")
      (rootObject as JsonArray<Any?>).add(value)
      copy(state = Status.IN_ARRAY)
    }
    is JsonObject ->
      if (currentKey == null) copy(state = Status.PASSED_PAIR_KEY, currentKey = value as? String
          ?: throw IllegalStateException("Object key expected, got: $value"))
      else copy(state = Status.IN_OBJECT, rootObject = rootObject.addValue(currentKey, value), currentKey = null)
    else -> throw IllegalStateException("Cannot add a value to $rootObject")
  }
}

/** Steps from one [World] to the next by the processor put for the world's state and the token's type. */
@Suppress("FINAL_UPPER_BOUND")
class StateMachine<S, T, W : World> {
  private val processors = HashMap<Pair<Any?, Any?>, (W, Token) -> W>()

  fun put(status: S, tokenType: T, processor: (W, Token) -> W) {
    processors[Pair(status, tokenType)] = processor
  }

  fun next(world: W, token: Token): W {
    val processor = processors[Pair(world.state, token.tokenType)]
        ?: throw IllegalStateException("Unexpected token $token in state ${world.state}")
    return processor(world, token)
  }
}

/** Splits JSON text into tokens; numbers become Int, Long, BigInteger or Double. */
class Lexer(private val reader: Reader) {
  private var next: Int = -2

  private fun peek(): Int {
    if (next == -2) next = reader.read()
    return next
  }

  private fun read(): Int = peek().also { next = -2 }

  fun nextToken(): Token {
    while (peek() != -1 && Character.isWhitespace(peek())) read()
    val c = read()
    return when (c) {
      -1 -> Token(Type.EOF)
      '{'.code -> Token(Type.LEFT_BRACE)
      '}'.code -> Token(Type.RIGHT_BRACE)
      '['.code -> Token(Type.LEFT_BRACKET)
      ']'.code -> Token(Type.RIGHT_BRACKET)
      ','.code -> Token(Type.COMMA)
      ':'.code -> Token(Type.COLON)
      '"'.code -> Token(Type.VALUE, readString())
      else ->
        if (c == '-'.code || c.toChar().isDigit()) Token(Type.VALUE, readNumber(c.toChar()))
        else if (c.toChar().isLetter()) Token(Type.VALUE, readLiteral(c.toChar()))
        else throw IllegalStateException("Unexpected character '${c.toChar()}'")
    }
  }

  private fun readString(): String {
    val result = StringBuilder()
    while (true) {
      val c = read()
      when (c) {
        -1 -> throw IllegalStateException("Unterminated string: $result")
        '"'.code -> return result.toString()
        '\\'.code -> when (val e = read()) {
          '"'.code, '\\'.code, '/'.code -> result.append(e.toChar())
          'b'.code -> result.append('\b')
          'f'.code -> result.append('\u000C')
          'n'.code -> result.append('\n')
          'r'.code -> result.append('\r')
          't'.code -> result.append('\t')
          'u'.code -> result.append(String(CharArray(4) { read().toChar() }).toInt(16).toChar())
          else -> throw IllegalStateException("Bad escape \\${e.toChar()} in string: $result")
        }
        else -> result.append(c.toChar())
      }
    }
  }

  private fun readNumber(first: Char): Any {
    val text = StringBuilder().append(first)
    while (peek() != -1 && peek().toChar().let { it.isDigit() || it in "+-.eE" }) text.append(read().toChar())
    val number = text.toString()
    return if (number.any { it in ".eE" }) number.toDouble()
    else number.toIntOrNull() ?: number.toLongOrNull() ?: BigInteger(number)
  }

  private fun readLiteral(first: Char): Any? {
    val text = StringBuilder().append(first)
    while (peek() != -1 && peek().toChar().isLetter()) text.append(read().toChar())
    return when (val word = text.toString()) {
      "true" -> true
      "false" -> false
      "null" -> null
      else -> throw IllegalStateException("Unexpected word: $word")
    }
  }
}
