/*
 * Checks that map and flatMap on an already completed Future pass its value on: 2 + 1 gives 3, and
 * 2 * 10 gives 20.
 */
package com.talvevel.vibrationcontrol.util

import org.junit.Assert.assertEquals
import org.junit.Test

class FutureTest {

    @Test
    fun mapAndFlatMapCarryTheResultOn() {
        val two = Future.done(2)
        assertEquals(3, two.map { it + 1 }.value)
        assertEquals(20, two.flatMap { Future.done(it * 10) }.value)
    }
}
