/*
 * Describes a persistable saved pattern with a title, the underlying Pattern, a string id, and an
 * icon built from a Context.
 */
package com.talvevel.vibrationcontrol.pattern

import android.content.Context
import android.graphics.drawable.Drawable

import com.talvevel.vibrationcontrol.storage.Persistable

/**
 * Type for pattern saved in [com.talvevel.vibrationcontrol.storage.Settings]
 */
interface EntityPattern : Persistable  {
    val title: String
    val pattern: Pattern
    val id: String
    fun getIcon(context: Context): Drawable
}
