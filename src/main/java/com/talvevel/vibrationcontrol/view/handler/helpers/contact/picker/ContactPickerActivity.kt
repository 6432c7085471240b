/*
 * Lists the device's contacts that have at least one phone number and hands the one the user taps
 * back to the calling activity. The contacts-read permission is requested in onCreate before the
 * base list is set up. getItems queries the contacts provider only while that permission is held.
 * The inner ViewHolder fills each row and leaves the icon to icon(). A tap puts the chosen
 * PickedContact into the result intent under RETURN_VALUE and finishes, while a denied permission
 * finishes the activity without setting a result here.
 */
package com.talvevel.vibrationcontrol.view.handler.helpers.contact.picker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.adapter.AbstractRefreshingListAdapter
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.Permissions
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil
import com.talvevel.vibrationcontrol.util.extensions.contact.contactId
import com.talvevel.vibrationcontrol.util.extensions.contact.contactName
import com.talvevel.vibrationcontrol.util.extensions.contact.hasPhoneNumbers
import com.talvevel.vibrationcontrol.util.extensions.contact.map
import com.talvevel.vibrationcontrol.util.extensions.contact.phoneNumbers
import com.talvevel.vibrationcontrol.util.extensions.intent.put
import com.talvevel.vibrationcontrol.util.icons.LoadSingleContactIconTask
import com.talvevel.vibrationcontrol.view.list.AbstractRefreshingListActivity
import com.talvevel.vibrationcontrol.viewhelpers.ScrollingTextView
import java.util.HashSet

class ContactPickerActivity: AbstractRefreshingListActivity<PickedContact, AbstractRefreshingListAdapter<PickedContact>>(), AbstractRefreshingListAdapter.AbstractViewHolder.OnItemClickListener<PickedContact>, Permissions.NeedsPermissions {
    val settings by lazy {Settings(this)}
    val selectedIcon by lazy {MaterialIconUtil.colorRes(GoogleMaterial.Icon.gmd_check_circle, R.color.gv_green, this)}
    val selection: MutableSet<PickedContact> = HashSet()

    /**
     * Routes explicitly to the default implementation in Permissions.NeedsPermissions.
     */
    override fun onPermissionsResult(result: Permissions.Result) = super<Permissions.NeedsPermissions>.onPermissionsResult(result)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The request is made before super.onCreate, so it is already pending when the base class
        // builds the list; its answer arrives in onRequestPermissionsResult.
        Permissions.requestPermission(this, PERMISSION_RESULT, Manifest.permission.READ_CONTACTS)
        super.onCreate(savedInstanceState)
    }

    override fun getLayout() = R.layout.activity_contact_picker

    /**
     * Holds the same lock as icon(). The caller reads the contact back from the result intent
     * under the RETURN_VALUE key.
     */
    override fun onClick(item: PickedContact, viewHolder: AbstractRefreshingListAdapter.AbstractViewHolder<PickedContact>?) = synchronized(selection) {
       setResult(Activity.RESULT_OK, Intent().put(RETURN_VALUE, item))
       finish()
    }


    /**
     * A contact in selection shows the green check icon. Any other contact gets a
     * LoadSingleContactIconTask, started with its id, that fills the row's image view.
     */
    private fun icon(contact: PickedContact, viewHolder: ViewHolder) = synchronized(selection) {
        when (contact) {
            in selection -> {
                viewHolder.image?.setImageDrawable(selectedIcon)
            }
            else -> {
                viewHolder.image?.run {
                    LoadSingleContactIconTask(settings, this).execute(contact.id)
                }
            }
        }
    }

    /**
     * The list is empty when the permission is missing or the query returns null. Otherwise each
     * row becomes a PickedContact or null, the nulls are dropped, and the result is sorted through
     * PickedContact.compareTo, which orders by name.
     */
    override fun getItems(): List<PickedContact> = when {
        Permissions.hasPermission(settings, permissions()) -> contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
            null, null, null, null)?.use {
            it.map {
                // only contacts with at least one phone number are listed
                if (it.hasPhoneNumbers()) {
                    val id = it.contactId()
                    PickedContact(id, it.contactName(), contentResolver.phoneNumbers(id))
                } else null
            }
                .asSequence()
                .filterNotNull()
                .sorted()
                .toList()
        } ?: emptyList()
        else -> emptyList()
    }

    override fun createAdapter() = object: AbstractRefreshingListAdapter<PickedContact>(R.layout.row, this@ContactPickerActivity) {
        override fun createHolder(view: View): AbstractRefreshingListAdapter.AbstractViewHolder<PickedContact> = ViewHolder(view)
    }

    override fun getItemUpdateRequired() = true

    override fun permissions() = setOf(Manifest.permission.READ_CONTACTS)

    private inner class ViewHolder(itemView: View): AbstractRefreshingListAdapter.AbstractViewHolder<PickedContact>(itemView) {
        // The title is found as a ScrollingTextView but kept as a TextView. All three views are
        // nullable, so a missing id in the row layout skips that field instead of failing.
        val name: TextView? = itemView.findViewById<ScrollingTextView>(R.id.title)
        val numbers: TextView? = itemView.findViewById(R.id.description)
        val image: ImageView? = itemView.findViewById(R.id.appIcon)

        override fun set(contact: PickedContact, listener: AbstractRefreshingListAdapter.AbstractViewHolder.OnItemClickListener<PickedContact>) {
            super.set(contact, listener)
            name?.text = contact.name
            // For example, the numbers a and b show as "a, b".
            numbers?.text = contact.numbers.joinToString(", ")
            icon(contact, this)
        }
    }

    /**
     * Turns the raw grant arrays into a Permissions.Result and passes it to the NeedsPermissions
     * handling; requestCode is not checked.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        onPermissionsResult(Permissions.result(settings, permissions, grantResults))
    }

    override fun onPermissionDenied() {
        finish()
    }

    /**
     * Runs the base class's onResume again once access is granted.
     */
    override fun onPermissionGranted() {
        super.onResume()
    }

    companion object {
        const val RETURN_VALUE = "result"
        const val PERMISSION_RESULT = 28
    }
}
