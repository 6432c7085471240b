/*
 * Stands in where no real sub-handler exists: a blank id and title, a default pattern and a gray
 * error icon.
 */
package com.talvevel.vibrationcontrol.event.handler.subhandler

import android.content.Context
import android.graphics.drawable.Drawable
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.pattern.Pattern
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil

class NoSubHandler(override val type: Event.Type) : SubHandler {
    override val id = ""
    override val title = ""
    override val data = SubHandlerData(Pattern())
    override fun getIcon(context: Context): Drawable = MaterialIconUtil.gray(GoogleMaterial.Icon.gmd_error, context)

    /**
     * Ignores the new data and returns the same instance, so its pattern never changes.
     */
    override fun updated(updatedData: SubHandlerData) = this
}
