/*
 * Shows one contact in a row and lets the user pick or open it, storing the choice through a
 * ContactEditor. Construction shows the row, wires its click and fills in the name, numbers and
 * icons. A pick started by pickContact comes back through onActivityResult, which the host
 * activity must forward. The result is wrapped in a TransientContact before it is assigned.
 */
package com.talvevel.vibrationcontrol.view.handler.helpers.contact

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.subhandler.Contact
import com.talvevel.vibrationcontrol.event.handler.subhandler.TransientContact
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.CrashLogging
import com.talvevel.vibrationcontrol.util.Future
import com.talvevel.vibrationcontrol.util.Permissions
import com.talvevel.vibrationcontrol.util.Toast
import com.talvevel.vibrationcontrol.util.extensions.intent.withData
import com.talvevel.vibrationcontrol.util.icons.ContactIcons
import com.talvevel.vibrationcontrol.view.handler.helpers.contact.picker.ContactPickerActivity
import com.talvevel.vibrationcontrol.view.handler.helpers.contact.picker.PickedContact
import com.talvevel.vibrationcontrol.viewhelpers.ScrollingTextView

class ContactHandlerRow(private val activity: Activity, private val settings: Settings, val view: View, val editor: ContactEditor, val initialIcon: Drawable) : Permissions.NeedsPermissions {

    init {
        view.visibility = View.VISIBLE
        view.setOnClickListener {
            // A missing contact and an invalid one both lead to picking, so tapping an invalid
            // entry replaces it.
            if (editor.contact == null || !editor.contact!!.valid()) pickContact()
            else openContact()
        }
        fillRow(editor.contact)
    }

    override fun permissions() = setOf(Manifest.permission.READ_CONTACTS)
    override fun onPermissionGranted() {
        fillRow(editor.contact)
    }
    override fun onPermissionDenied() {
        Toast.show(activity, R.string.permissions_contact_denied_contact_pattern)

        // Denial asks the editor to drop the contact, and whether that sticks depends on the
        // editor's own rules.
        editor.contact = null
    }

    private fun fillRow(contact: Contact?) {
        view.findViewById<ScrollingTextView>(R.id.title)?.run {
            // A null contact shows the reconnect prompt instead of a name.
            text = contact?.name ?: activity.getString(R.string.activity_edit_sub_handler_contact_reconnect)
        }
        view.findViewById<TextView>(R.id.description)?.run {
            // Numbers are joined with commas, so {"1", "2"} shows as "1, 2", and a null contact
            // leaves the text null.
            text = contact?.numbers?.joinToString(", ")
        }
        view.findViewById<ImageView>(R.id.icon)?.run {
            // The placeholder is set first so the row never keeps an earlier image while the
            // lookup below runs.
            setImageDrawable(initialIcon)
        }
        view.findViewById<ImageView>(R.id.appIcon)?.run {
            setImageDrawable(initialIcon)
        }

        if (contact != null)
            // Icons are fetched only for contacts with an id, and lazy = false starts the lookup
            // at once. Each returned URI overwrites both image views, so the last one wins.
            contact.id?.let { contactId ->
                Future(
                    asyncFunction = { ContactIcons.getSingle(settings, contactId) },
                    lazy = false
                ).andFinally { icons ->
                    icons.forEach { icon ->
                        view.findViewById<ImageView>(R.id.icon)?.run {
                            setImageURI(icon)
                        }
                        view.findViewById<ImageView>(R.id.appIcon)?.run {
                            setImageURI(icon)
                        }
                    }
                }
            }
    }

    fun openContact() {
        editor.contact?.id?.also { contactId ->
            activity.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .withData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId))
            )
        }
    }

    fun pickContact() {
        try {
            activity.startActivityForResult(
                Intent(activity, ContactPickerActivity::class.java),
                CONTACT_PICKER_RESULT
            )
        } catch (t: Throwable) {
            // A failed launch is logged with a fresh Settings and reported to the user instead of
            // propagating.
            CrashLogging(Settings(activity), "accessing contacts", t)
            Toast.show(activity, R.string.error_cannot_open_contacts)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an OK result carrying data for this row's request code is taken. Anything else
        // reassigns the current value, which runs the editor's change handling without changing
        // the contact.
        if (resultCode == Activity.RESULT_OK && requestCode == CONTACT_PICKER_RESULT && data != null) {
            val pickedContact =  data.getSerializableExtra(ContactPickerActivity.RETURN_VALUE) as PickedContact
            editor.contact = TransientContact(
                id = pickedContact.id,
                settings = settings,
                givenName = pickedContact.name,
                givenNumbers = pickedContact.numbers.toSet()
            )
            fillRow(editor.contact)
        } else
            editor.contact = editor.contact // reset previous
    }

    interface ContactEditor {
        var contact: Contact?
    }

    companion object {
        /**
         * This request code ties the launch in pickContact to its result in onActivityResult.
         */
        const val CONTACT_PICKER_RESULT = 8234
    }
}
