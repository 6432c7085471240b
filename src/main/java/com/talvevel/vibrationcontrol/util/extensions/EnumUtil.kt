package com.talvevel.vibrationcontrol.util.extensions

import kotlin.jvm.java
import kotlin.reflect.KClass

object EnumUtil {
    /**
     * Matches constant names exactly and case-sensitively. Returns null when none match.
     */
    fun <T : Enum<*>> KClass<T>.valueOfOrNull(name: String): T? =
            this.java.enumConstants.firstOrNull { it.name == name }

    abstract class EnumCompanion {
        private inline fun <reified T : Enum<T>> valueOfOrNull(name: String) = try {
            enumValueOf<T>(name)
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
