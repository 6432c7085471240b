/*
 * Runs a block up to `tries` times and returns Some with the first result that does not throw. It
 * returns None if every attempt throws or tries is zero or less.
 */
package com.talvevel.vibrationcontrol.util

object Catch {
    fun execute(tries: Int = 1, execute: () -> Unit, onSuccess: () -> Unit = {}, onFail: () -> Unit = {}) {
        get(tries, execute).fold(onFail) { onSuccess() }
    }

    fun <T> get(tries: Int = 1, execute: () -> T): Option<T> {
        return doTry(tries, execute)
    }

    private fun <T> doTry(tries: Int, execute: () -> T): Option<T> {
        if (tries <= 0) return Option.None()
        return try {
            Option.Some(execute())
        } catch (e: Throwable) {
            // Each failure retries with one fewer try; tries = 3 with a block that always throws
            // gives three attempts, then None.
            doTry(tries - 1, execute)
        }

    }
}
