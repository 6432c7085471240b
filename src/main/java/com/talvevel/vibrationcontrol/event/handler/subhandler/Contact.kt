/*
 * Models a contact known by its id, with an optional name and a set of phone numbers. It reports
 * only its own id as its contact ids. It chooses a gray person icon, filled when the contact is
 * valid and outlined otherwise.
 */
package com.talvevel.vibrationcontrol.event.handler.subhandler

import android.content.Context

import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.iconics.IconicsDrawable
import com.talvevel.vibrationcontrol.event.handler.util.HasContactIds
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil

interface Contact : HasContactIds {
    val id: String

    val name: String?
    val numbers: Set<String>

    /**
     * A contact is valid only when a name is present and at least one number is known; an empty
     * name string still counts as present.
     */
    fun valid(): Boolean = name != null && numbers.isNotEmpty()

    override fun contactIds(): Set<String> = setOf(id)

    fun icon(context: Context): IconicsDrawable {
        return if (valid()) {
            defaultIcon(context)
        } else {
            invalidIcon(context)
        }
    }

    companion object {
        fun defaultIcon(context: Context): IconicsDrawable {
            return MaterialIconUtil.gray(GoogleMaterial.Icon.gmd_person, context)
        }

        fun invalidIcon(context: Context): IconicsDrawable {
            return MaterialIconUtil.gray(GoogleMaterial.Icon.gmd_person_outline, context)
        }
    }
}
