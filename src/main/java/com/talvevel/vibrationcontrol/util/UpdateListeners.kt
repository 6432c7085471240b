/*
 * Holds no-argument callbacks added with +. Invoking it, with or without an argument, runs every
 * callback in the set's iteration order and ignores the argument.
 */
package com.talvevel.vibrationcontrol.util

data class UpdateListeners(
        private val listeners: MutableSet<() -> Unit> = HashSet()
) : () -> Unit, (Any) -> Unit {

    override fun invoke() {
        listeners.forEach { it.invoke() }
    }

    override fun invoke(any: Any) {
        listeners.forEach { it.invoke() }
    }

    operator fun plus(listener: () -> Unit) {
        listeners.add(listener)
    }
}
