/*
 * Holds a contact that can be set or replaced but, once set, not cleared back to null, and calls
 * onChange after each accepted assignment. The companion invoke returns a partial factory that
 * still needs the initial value.
 */
package com.talvevel.vibrationcontrol.view.handler.helpers.contact

import com.talvevel.vibrationcontrol.event.handler.subhandler.Contact
import com.talvevel.vibrationcontrol.util.LazyPartialInitialisation
import kotlin.properties.Delegates

class ContactEditor(initialValue: Contact?, onChange: (old: Contact?, contact: Contact?) -> Unit) : ContactHandlerRow.ContactEditor {

    /**
     * A rejected assignment keeps the old value and skips onChange, while reassigning the same
     * contact is accepted and still calls it.
     */
    override var contact by Delegates.vetoable(initialValue) { _, old, contact ->
        blockToEmpty(old, contact).also { allowed ->
            if (allowed) onChange(old, contact)
        }
    }

    companion object {
        operator fun invoke(onChange: (old: Contact?, contact: Contact?) -> Unit) =
            LazyPartialInitialisation.partial { initialValue: Contact? ->
                ContactEditor(initialValue, onChange)
            }

        // A set contact may not be cleared again
        fun blockToEmpty(old: Contact?, contact: Contact?) =
            old == null || contact != null
    }
}
