/*
 * Looks up enum constants by their exact name and returns null instead of throwing when nothing
 * matches.
 */
package com.talvevel.vibrationcontrol.util.extensions

import java.lang.reflect.ParameterizedType
import kotlin.jvm.java
import kotlin.reflect.KClass

object EnumUtil {
    fun <T : Enum<*>> KClass<T>.valueOfOrNull(name: String): T? =
            this.java.enumConstants.firstOrNull { it.name == name }

    /**
     * fromString works only when the companion's class directly extends EnumCompanion with a
     * concrete enum type; otherwise the cast to ParameterizedType fails.
     */
    abstract class EnumCompanion<T : Enum<T>> {
        /**
         * The enum class is this companion's type argument; an unknown name gives null.
         */
        @Suppress("UNCHECKED_CAST")
        fun String.fromString(): T? =
                ((this@EnumCompanion.javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<T>)
                        .enumConstants.firstOrNull { it.name == this }

        /**
         * enumValueOf throws IllegalArgumentException for an unknown name, and that exception is
         * turned into null.
         */
        private inline fun <reified T : Enum<T>> valueOfOrNull(name: String) = try {
            enumValueOf<T>(name)
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
