/*
 * Represents a per-contact handler whose identity is the subtype prefix plus the contact's id, so
 * equality and hashing ignore the pattern data and the event type. The companion builds blank
 * instances around a dummy contact and supplies the default contact icon.
 */
package com.talvevel.vibrationcontrol.event.handler.subhandler

import android.content.Context
import android.graphics.drawable.Drawable
import com.talvevel.vibrationcontrol.event.ContactBasedEvent
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.handler.util.HasContactIds

data class ContactSubHandler(
    override val type: Event.Type,
    @Transient override var contact: Contact,
    override val data: SubHandlerData
) : SubHandler, ContactBasedSubHandler, HasContactIds {

    /**
     * Read once from the contact at construction; because contact is transient and reassignable,
     * this is the copy of the id that survives serialization.
     */
    override val contactId: String = contact.id

    /**
     * For a contact id "42" this yields "contact:42".
     */
    override val id: String get() = subType + contactId

    fun matches(context: Context, event: ContactBasedEvent): Boolean {
        return matches(context, event.phoneNumber)
    }

    override fun equals(other: Any?): Boolean {
        // The smart cast makes this call resolve to the SubHandler overload, which compares ids
        // only.
        return other is ContactSubHandler && equals(other)
    }

    override fun hashCode(): Int = id.hashCode()

    override fun updated(updatedData: SubHandlerData): SubHandler = copy(data = updatedData)

    companion object : SubHandler.SubHandlerCompanion<ContactSubHandler> {
        const val serialVersionUID = 20170325L

        override var subType = "contact:"
            private set

        override fun empty(type: Event.Type) = ContactSubHandler(
            type,
            ContactBasedSubHandler.DummyContact,
            SubHandlerData.empty()
        )

        @Deprecated("type required", ReplaceWith("empty(type)"))
        override fun empty(): ContactSubHandler = TODO()

        override fun getIcon(context: Context): Drawable = Contact.defaultIcon(context)
    }
}
