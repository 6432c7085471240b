/*
 * Shared behaviour for sub-handlers tied to one contact. On load, the stored `contactId` is
 * resolved into a `TransientContact` read through `Settings`. Title, icon and phone-number
 * matching are then all read from that contact. `DummyContact` has an empty name and no numbers,
 * so `valid()` is false and it gets the outline icon.
 */
package com.talvevel.vibrationcontrol.event.handler.subhandler

import android.Manifest
import android.content.Context
import android.graphics.drawable.Drawable
import android.telephony.PhoneNumberUtils

import com.talvevel.vibrationcontrol.event.handler.util.HasContactIds
import com.talvevel.vibrationcontrol.storage.Settings

interface ContactBasedSubHandler : SubHandler, HasContactIds {
    override val title: String
        get() {
            return contact.name ?: "?"
        }

    var contact: Contact

    val contactId: String

    override fun getIcon(context: Context): Drawable = contact.icon(context)

    override fun onLoad(context: Context) {
        super.onLoad(context)
        // This replaces any previously assigned contact, so title, icon and matches only reflect
        // `contactId` after `onLoad` has run.
        contact = TransientContact(contactId, Settings(context))
    }

    override fun requiresPermissions(): Set<String> = setOf(Manifest.permission.READ_CONTACTS)

    override fun contactIds(): Set<String> = setOf(contactId)

    /**
     * A null number never matches. Otherwise a match needs any stored number that
     * `PhoneNumberUtils.compare` judges equal to the incoming one, so a contact with no numbers
     * matches nothing.
     */
    fun matches(context: Context, phoneNumber: String?): Boolean {
        return phoneNumber?.let { incomingNumber ->
            contact.numbers.any { number -> PhoneNumberUtils.compare(context, number, incomingNumber) }
        } ?: false
    }

    object DummyContact : Contact {
        override val id: String
            get() = ""

        override val name: String
            get() = ""

        override val numbers: Set<String>
            get() = setOf()
    }
}
