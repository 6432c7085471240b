/*
 * Edits a phone-ringing sub-handler tied to one contact. doOnCreate completes the partial
 * initialisers with the sub-handler read from the bundle, or an empty one when none is present. It
 * must run before editor, contactEditor or the rows are used. Changes of the picked contact drive
 * the editor, and onResume reopens the contact picker while no contact is set. Permission and
 * activity results are forwarded to the contact row.
 */
package com.talvevel.vibrationcontrol.view.handler.subhandler

import android.Manifest
import android.content.Intent
import android.media.RingtoneManager
import android.os.Bundle
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.PhoneRingingEvent
import com.talvevel.vibrationcontrol.event.handler.PhoneRingingEventHandler
import com.talvevel.vibrationcontrol.event.handler.configuration.SubHandlerEditor
import com.talvevel.vibrationcontrol.event.handler.subhandler.Contact
import com.talvevel.vibrationcontrol.event.handler.subhandler.ContactSubHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandler
import com.talvevel.vibrationcontrol.util.LazyPartialInitialisation
import com.talvevel.vibrationcontrol.util.Permissions
import com.talvevel.vibrationcontrol.util.extensions.activity.getPersistable
import com.talvevel.vibrationcontrol.view.handler.PhoneRingingEventHandlerEditActivity
import com.talvevel.vibrationcontrol.view.handler.helpers.contact.ContactEditor
import com.talvevel.vibrationcontrol.view.handler.helpers.contact.ContactHandlerRow
import com.talvevel.vibrationcontrol.viewhelpers.menu.HandlerEditMenuHelper

class PhoneRingingContactSubHandlerEditActivity : AbstractSubHandlerEditActivity<ContactSubHandler>() {

    private val editorInitializer: LazyPartialInitialisation<SubHandlerEditor<ContactSubHandler, SubHandler>, ContactSubHandler> =
            PhoneRingingEventHandler.subEditor { settings }
    override val editor: SubHandlerEditor<ContactSubHandler, SubHandler> by editorInitializer

    override val menuHelper by lazy {
        // The test event takes the chosen contact's first number, or null when there is no contact
        // or no number, together with the helper-supplied argument.
        HandlerEditMenuHelper(Event.Type.PhoneRinging, this, ringtoneRow, editor, {
            PhoneRingingEvent(contactEditor.contact?.numbers?.firstOrNull(), it)
        })
    }

    val contactEditorInit: LazyPartialInitialisation<ContactEditor, Contact?> = ContactEditor { previous, contact ->
        val wasEmpty = previous == null
        val isEmpty = contact == null
        // Example: a new sub-handler (previous null) that gets a contact saves a copy holding it
        // and activates the pattern picker. Clearing an existing contact (non-null to null)
        // matches no branch and leaves the editor unchanged.
        when {
            wasEmpty && isEmpty -> finish()
            wasEmpty && !isEmpty -> {
                // contact!! cannot fail here because isEmpty is false.
                editor.save { it.copy(contact = contact!!) }
                patternRows.patternPicker.activate()
            }
            !wasEmpty && !isEmpty -> {
                // The stored sub-handler is deleted before the copy with the new contact is saved.
                editor.delete()
                editor.save { it.copy(contact = contact!!) }
            }
        }
    }
    val contactEditor by contactEditorInit

    val contactRow by lazy {
        ContactHandlerRow(this, settings, findViewById(R.id.row_name), contactEditor, ContactSubHandler.getIcon(this))
    }

    override fun onResume() {
        super.onResume()
        // This check runs on each resume, so the picker opens again whenever the activity returns
        // without a contact.
        if (contactEditor.contact == null) {
            contactRow.pickContact()
        }
    }

    override fun doOnCreate(bundle: Bundle?, permissions: Permissions.RequestBuilder) {
        val subHandler = getPersistable<ContactSubHandler>(bundle, PhoneRingingEventHandlerEditActivity.subHandlerIntentKey)
        editorInitializer.invoke(subHandler.getOrElse(ContactSubHandler.empty(Event.Type.PhoneRinging)))
        // A missing sub-handler leaves the contact editor with null, which makes onResume open the
        // picker.
        contactEditorInit.invoke(subHandler.nullable?.contact)

        permissions.with(Manifest.permission.READ_CONTACTS)

        // This line forces contactRow's lazy creation here, after contactEditor has been
        // initialised.
        contactRow
        reminderRow.notSupported()
        cooldownRow.notSupported()

        ringtoneRow.withRingtonePickerType(RingtoneManager.TYPE_RINGTONE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Permission request code
        if (requestCode == PERMISSION_RESULT) {
            // Only results for PERMISSION_RESULT reach the contact row. Every request still goes
            // to super.
            contactRow.onPermissionsResult(Permissions.result(settings, permissions, grantResults))
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        contactRow.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

}
