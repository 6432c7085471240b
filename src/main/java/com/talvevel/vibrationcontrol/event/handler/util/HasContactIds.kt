/*
 * Collects the union of contact ids from items implementing this interface, skipping other items;
 * a null input gives an empty set.
 */
package com.talvevel.vibrationcontrol.event.handler.util

interface HasContactIds {
    fun contactIds(): Set<String>

    companion object {
        fun find(items: Iterable<*>?): Set<String> =
                items?.filterIsInstance<HasContactIds>()?.flatMap { it.contactIds() }?.toSet() ?: setOf()
    }
}
