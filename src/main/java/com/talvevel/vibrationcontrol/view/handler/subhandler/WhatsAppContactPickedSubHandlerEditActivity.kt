/*
 * Edits the sub handler of one picked contact. doOnCreate reads the persisted sub handler, or an
 * empty one, feeds it to the editor and its contact to the contact editor, asks for the contacts
 * permission and builds the contact row. While no contact is set, each onResume opens the picker;
 * the ContactEditor callback then finishes the activity, saves a first contact and opens the
 * pattern picker, or rewrites the stored sub handler for a new contact. Permission and activity
 * results go to the contact row before the superclass.
 */
package com.talvevel.vibrationcontrol.view.handler.subhandler

import android.Manifest
import android.content.Intent
import android.os.Bundle
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.AppNotificationEvent
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.handler.WhatsAppEventHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.Contact
import com.talvevel.vibrationcontrol.notifications.com.whatsapp.WhatsAppContactPickedSubHandler
import com.talvevel.vibrationcontrol.util.LazyPartialInitialisation
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.util.Permissions
import com.talvevel.vibrationcontrol.util.extensions.activity.getPersistable
import com.talvevel.vibrationcontrol.view.handler.WhatsAppEventHandlerEditActivity
import com.talvevel.vibrationcontrol.view.handler.helpers.contact.ContactEditor
import com.talvevel.vibrationcontrol.view.handler.helpers.contact.ContactHandlerRow
import com.talvevel.vibrationcontrol.viewhelpers.menu.HandlerEditMenuHelper

/**
 * Edits the WhatsApp sub handler of one picked contact: the contact is chosen like a call contact,
 * the rows are those of the other WhatsApp sub handlers.
 */
class WhatsAppContactPickedSubHandlerEditActivity : AbstractSubHandlerEditActivity<WhatsAppContactPickedSubHandler>() {

    /**
     * Filled in doOnCreate with the persisted or empty sub handler; editor delegates to it, so
     * reads of editor belong after that call.
     */
    private val editorInitializer = WhatsAppContactPickedSubHandler.editor { settings }
    override val editor by editorInitializer

    override val menuHelper by lazy {
        // The lambda gets the test flag; with no contact picked yet the title is the empty string.
        HandlerEditMenuHelper(Event.Type.WhatsApp, this, ringtoneRow, editor) {
            // Titled with the contact's name, as WhatsApp titles a message from that contact.
            AppNotificationEvent(
                    packageName = WhatsAppEventHandler.packageName,
                    notification = AppNotificationEvent.Notification(title = contactEditor.contact?.name.orEmpty()),
                    test = it)
        }
    }

    // No contact picked: leave; first contact: save and pick a pattern; contact changed: replace the stored sub handler
    val contactEditorInit: LazyPartialInitialisation<ContactEditor, Contact?> = ContactEditor { previous, contact ->
        val wasEmpty = previous == null
        val isEmpty = contact == null
        when {
            // Picking ended without a contact for a sub handler that had none, so there is nothing
            // to edit.
            wasEmpty && isEmpty -> finish()
            wasEmpty && !isEmpty -> {
                // contact is not null here by the branch condition.
                editor.save { it.copy(contact = contact!!) }
                patternRows.patternPicker.activate()
            }
            // A stored contact followed by no contact matches no branch, so the stored sub handler
            // stays as it is.
            !wasEmpty && !isEmpty -> {
                // The stored sub handler is deleted first and then saved again with the new
                // contact.
                editor.delete()
                editor.save { it.copy(contact = contact!!) }
            }
        }
    }
    val contactEditor by contactEditorInit

    val contactRow by lazy {
        ContactHandlerRow(this, settings, findViewById(R.id.row_name), contactEditor, WhatsAppContactPickedSubHandler.getIcon(this))
    }

    override val packageOption: Option<String> = Option.Some(WhatsAppEventHandler.packageName)

    override fun onResume() {
        super.onResume()
        // Until a contact exists, every return to the activity opens the picker again; the
        // callback's first branch ends that loop.
        if (contactEditor.contact == null) {
            contactRow.pickContact()
        }
    }

    override fun doOnCreate(bundle: Bundle?, permissions: Permissions.RequestBuilder) {
        val persisted = getPersistable<WhatsAppContactPickedSubHandler>(bundle, WhatsAppEventHandlerEditActivity.subHandlerIntentKey)
        // Order matters: the editor is set before contactEditorInit, whose callback saves through
        // it, and contactRow at 408 comes after both because it takes contactEditor.
        editorInitializer(persisted.getOrElse(WhatsAppContactPickedSubHandler.empty()))
        contactEditorInit(persisted.nullable?.contact)

        permissions.with(Manifest.permission.READ_CONTACTS)

        // Reading the lazy property builds the row now, while the activity is created.
        contactRow
        cooldownRow.resettable()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only results of PERMISSION_RESULT reach the contact row; the superclass sees every
        // request code.
        if (requestCode == PERMISSION_RESULT) {
            contactRow.onPermissionsResult(Permissions.result(settings, permissions, grantResults))
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        contactRow.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }
}
