/*
 * Defines a sub-handler as an id-bearing entity whose pattern and load/save lifecycle are
 * delegated to its SubHandlerData, plus a companion contract for per-subtype factories and icons.
 */
package com.talvevel.vibrationcontrol.event.handler.subhandler

import android.content.Context
import android.graphics.drawable.Drawable
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.handler.DisplayableHandler
import com.talvevel.vibrationcontrol.pattern.EntityPattern
import com.talvevel.vibrationcontrol.pattern.Pattern

interface SubHandler : EntityPattern, DisplayableHandler {
    val data: SubHandlerData
    override val pattern: Pattern get() = data.pattern

    override fun onLoad(context: Context) = data.onLoad(context)
    override fun onSave(context: Context) = data.onSave(context)

    fun equals(subHandler: SubHandler) = id == subHandler.id

    fun requiresPermissions(): Set<String> = emptySet()
    fun updated(updatedData: SubHandlerData): SubHandler

    interface SubHandlerCompanion<SH : SubHandler> {
        val subType: String

        fun empty(): SH

        /**
         * Ignores the type by default; the companions in this document override this method, so
         * their throwing parameterless form is not reached through it.
         */
        fun empty(type: Event.Type): SH {
            return empty()
        }

        fun getIcon(context: Context): Drawable
    }
}
