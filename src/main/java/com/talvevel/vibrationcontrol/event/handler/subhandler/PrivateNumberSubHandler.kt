/*
 * Represents the single handler for calls or messages without a phone number. Its id and title are
 * both the fixed subtype string, so every instance is equal to every other and hashes alike,
 * whatever its event type or data.
 */
package com.talvevel.vibrationcontrol.event.handler.subhandler

import android.content.Context
import android.graphics.drawable.Drawable
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.ContactBasedEvent
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.handler.DisplayableHandler
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil

data class PrivateNumberSubHandler(
    override val type: Event.Type,
    override val data: SubHandlerData
) : SubHandler {
    override val title: String = subType
    override val id: String get() = subType

    override fun getIcon(context: Context): Drawable = Companion.getIcon(context)

    fun matches(event: ContactBasedEvent): Boolean {
        // Only a null phone number matches; any non-null number, whatever its content, does not.
        return event.phoneNumber == null
    }

    override fun equals(other: Any?): Boolean {
        // Resolves to the id-based SubHandler overload through the smart cast, not back to this
        // method.
        return other is PrivateNumberSubHandler && equals(other)
    }

    override fun hashCode(): Int = id.hashCode()

    /**
     * Returns a new instance that keeps the event type; it still equals the old one because the id
     * is fixed.
     */
    override fun updated(updatedData: SubHandlerData): SubHandler = copy(data = updatedData)

    // Private numbers always sort after other handlers
    override fun compareTo(other: DisplayableHandler): Int = 100

    companion object : SubHandler.SubHandlerCompanion<PrivateNumberSubHandler> {
        const val serialVersionUID = 20171119L

        override var subType = "private-number"
            private set

        override fun empty(type: Event.Type) = PrivateNumberSubHandler(type, SubHandlerData.empty())

        @Deprecated("type required", ReplaceWith("empty(type)"))
        override fun empty(): PrivateNumberSubHandler = TODO()

        override fun getIcon(context: Context): Drawable =
            MaterialIconUtil.colorRes(GoogleMaterial.Icon.gmd_person_outline, R.color.gv_phone, context)
    }
}
