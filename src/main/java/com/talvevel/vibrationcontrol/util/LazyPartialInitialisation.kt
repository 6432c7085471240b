/*
 * A Lazy whose value is built on the first invoke with a catalyst, running the initializer as an
 * extension on it. Later invokes keep the existing value. Reading value before any invoke throws.
 */
package com.talvevel.vibrationcontrol.util

import kotlin.Lazy

class LazyPartialInitialisation<out Value, Catalyst>(private val initializer: Catalyst.() -> Value) : Lazy<Value> {

    operator fun invoke(catalyst: Catalyst) {
        if (!isInitialized()) currentValue = catalyst.initializer()
    }

    operator fun <R> invoke(catalyst: Catalyst, andThen: Value.() -> R) =
            invoke(catalyst).run { value.andThen() }


    override val value: Value
        get() = currentValue!!


    override fun isInitialized(): Boolean = currentValue != null

    private var currentValue: Value? = null

    companion object {

        inline fun <T, I> partial(noinline initializer: (I) -> T) = LazyPartialInitialisation<T, I>(initializer)

    }

}
