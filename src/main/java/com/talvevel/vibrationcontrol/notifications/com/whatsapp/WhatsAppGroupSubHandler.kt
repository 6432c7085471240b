/*
 * Represents a WhatsApp group, identified only by its name, as a notification sub-handler that
 * tests whether an incoming app notification came from that group. The name builds the id, which
 * drives hashCode, and it is also the displayed title. Matching sends each event to
 * WhatsAppParser's combined or single path, and the companion supplies the configuration tied to
 * WhatsAppEventHandler, the shared group icon and an empty placeholder.
 */
package com.talvevel.vibrationcontrol.notifications.com.whatsapp

import android.content.Context
import android.graphics.drawable.Drawable
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.AppNotificationEvent
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.handler.DisplayableHandler
import com.talvevel.vibrationcontrol.event.handler.WhatsAppEventHandler
import com.talvevel.vibrationcontrol.event.handler.configuration.SubHandlerConfiguration
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandlerData
import com.talvevel.vibrationcontrol.notifications.NotificationSubHandler
import com.talvevel.vibrationcontrol.util.extensions.colorRes

data class WhatsAppGroupSubHandler(val name: String, override val data: SubHandlerData) : SubHandler, NotificationSubHandler {

    override val type: Event.Type = Event.Type.WhatsApp

    /**
     * Name "Family" gives "whatsapp-group:Family", so two groups with the same name share one id.
     */
    override val id: String
        get() = "$subType$name"


    override val title: String
        get() = name

    override fun getIcon(context: Context): Drawable {
        // Every group shows the same companion icon, while contact sub-handlers tint each
        // contact's own icon.
        return WhatsAppGroupSubHandler.getIcon(context)
    }

    override fun matches(event: AppNotificationEvent): Boolean {
        // Both parser paths receive only the group name.
        return if (WhatsAppParser.isCombinedNotification(event))
            WhatsAppParser.CombinedNotification.isGroup(event, name)
        else
            WhatsAppParser.isGroup(event, name)
    }

    override fun equals(other: Any?): Boolean {
        return other is WhatsAppGroupSubHandler && this.equals(other)
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun updated(updatedData: SubHandlerData): SubHandler {
        // Keeps the name and swaps in the new data.
        return this.copy(data = updatedData)
    }


    override fun compareTo(other: DisplayableHandler): Int {
        // Same ordering as the contact sub-handler: a positive priority on the other side decides,
        // else compareWith.
        return if (other is NotificationSubHandler && other.whatsAppSubHandlerPriority > 0) {
            whatsAppSubHandlerPriority.compareTo(other.whatsAppSubHandlerPriority)
        } else {
            compareWith(other)
        }
    }

    companion object : SubHandlerConfiguration<WhatsAppGroupSubHandler, NotificationSubHandler>(WhatsAppEventHandler), SubHandler.SubHandlerCompanion<WhatsAppGroupSubHandler> {

        const val serialVersionUID = 20170112L

        override val subType = "whatsapp-group:"


        override fun empty(): WhatsAppGroupSubHandler {
            return WhatsAppGroupSubHandler("", SubHandlerData.empty())
        }

        override fun getIcon(context: Context): Drawable {
            return GoogleMaterial.Icon.gmd_group.colorRes(R.color.gv_whatsapp, context)
        }
    }

}
