/*
 * Converts sets of id-carrying values to and from comma-separated id text; a null string yields
 * the supplied default.
 */
package com.talvevel.vibrationcontrol.event.handler.util

interface EnumWithId {
    val id: Int

    companion object {
        fun <T : EnumWithId> fromCommaSeparatedString(text: String?, default: Set<T>, getById: (Int) -> T?): Set<T>
                = text?.let {
            // Non-numeric entries and ids that getById can't resolve are dropped, so an empty
            // string gives an empty set.
            text.split(",").mapNotNull { getByString(it, getById) }.toSet()
        } ?: default

        fun <T : EnumWithId> toCommaSeparatedString(modes: Set<T>): String = modes.map { it.id }.joinToString(",")

        private fun <T> getByString(s: String, getById: (Int) -> T?): T? = try {
            getById(s.toInt())
        } catch (e: NumberFormatException) {
            null
        }
    }
}
