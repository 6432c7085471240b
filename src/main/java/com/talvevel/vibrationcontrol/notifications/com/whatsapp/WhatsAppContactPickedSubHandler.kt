/*
 * Represents one picked contact as a WhatsApp notification sub-handler that decides whether an
 * incoming app notification belongs to that contact. The contact object is transient, so identity
 * rests on the stored contact id, which feeds id and hashCode. Matching hands each event to
 * WhatsAppParser, through either its combined or its single notification path. The companion is
 * both the configuration tied to WhatsAppEventHandler and the factory for an empty placeholder.
 */
package com.talvevel.vibrationcontrol.notifications.com.whatsapp

import android.content.Context
import android.graphics.drawable.Drawable
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.AppNotificationEvent
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.handler.DisplayableHandler
import com.talvevel.vibrationcontrol.event.handler.WhatsAppEventHandler
import com.talvevel.vibrationcontrol.event.handler.configuration.SubHandlerConfiguration
import com.talvevel.vibrationcontrol.event.handler.subhandler.Contact
import com.talvevel.vibrationcontrol.event.handler.subhandler.ContactBasedSubHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandlerData
import com.talvevel.vibrationcontrol.event.handler.util.HasContactIds
import com.talvevel.vibrationcontrol.notifications.NotificationSubHandler

data class WhatsAppContactPickedSubHandler(@Transient override var contact: Contact, override val data: SubHandlerData) :
        SubHandler,
        ContactBasedSubHandler,
        HasContactIds,
        NotificationSubHandler {

    override val type: Event.Type = Event.Type.WhatsApp

    // Stored at construction, since the contact itself is not serialized
    override val contactId: String = contact.id

    /**
     * Prefixes the companion's subType, so contact id "42" gives "whatsapp-contact-picked:42",
     * which differs from the "whatsapp-group:" ids.
     */
    override val id: String
        get() = "$subType$contactId"

    override fun getIcon(context: Context): Drawable {
        return contact.icon(context).colorRes(R.color.gv_whatsapp)
    }

    override fun matches(event: AppNotificationEvent): Boolean {
        // Combined notifications go through a separate parser, and both paths match on the
        // contact's name, not its id.
        return if (WhatsAppParser.isCombinedNotification(event))
            WhatsAppParser.CombinedNotification.isContact(event, contact.name, false)
        else
            WhatsAppParser.isContact(event, contact.name, false)
    }

    override fun equals(other: Any?): Boolean {
        return other is WhatsAppContactPickedSubHandler && this.equals(other)
    }

    override fun hashCode(): Int {
        // Hashes only the id, so two instances for the same contact with different data hash
        // alike.
        return id.hashCode()
    }

    override fun updated(updatedData: SubHandlerData): SubHandler {
        // The copy keeps the same contact, and its constructor reads contactId from that contact
        // again.
        return this.copy(data = updatedData)
    }


    override fun compareTo(other: DisplayableHandler): Int {
        // When the other handler has a positive priority, priority alone decides the order;
        // otherwise compareWith does.
        return if (other is NotificationSubHandler && other.whatsAppSubHandlerPriority > 0) {
            whatsAppSubHandlerPriority.compareTo(other.whatsAppSubHandlerPriority)
        } else {
            compareWith(other)
        }
    }

    companion object : SubHandlerConfiguration<WhatsAppContactPickedSubHandler, NotificationSubHandler>(WhatsAppEventHandler),
            SubHandler.SubHandlerCompanion<WhatsAppContactPickedSubHandler> {

        const val serialVersionUID = 20170319L

        override val subType = "whatsapp-contact-picked:"


        override fun empty(): WhatsAppContactPickedSubHandler {
            return WhatsAppContactPickedSubHandler(ContactBasedSubHandler.DummyContact, SubHandlerData.empty())
        }

        override fun getIcon(context: Context): Drawable {
            // Generic contact icon in the WhatsApp colour, used where no particular contact is at
            // hand.
            return Contact.defaultIcon(context).colorRes(R.color.gv_whatsapp)
        }
    }

}
