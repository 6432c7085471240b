/*
 * Collects the distinct package names of items implementing this interface, skipping other items;
 * a null input gives an empty set.
 */
package com.talvevel.vibrationcontrol.event.handler.util

interface HasPackageName {
    val packageName: String

    companion object {
        fun find(items: Iterable<*>?): Set<String> =
                items?.filterIsInstance<HasPackageName>()?.map { it.packageName }?.toSet() ?: setOf()
    }
}
