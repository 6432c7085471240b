/*
 * Checks the editors for a single contact and for private numbers under the phone call handler. A
 * fake contacts provider, registered under the contacts authority, answers the contact picker's
 * queries, so the contacts and numbers it returns are known. The tests go from the call editor's
 * floating buttons into a sub-editor and, for a contact, through the picker and back by delivering
 * its result. After each step they read the stored sub-handlers from settings.
 */
package com.talvevel.vibrationcontrol.view.handler

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.PhoneRingingEventHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.ContactSubHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.PrivateNumberSubHandler
import com.talvevel.vibrationcontrol.pattern.PatternUtil
import com.talvevel.vibrationcontrol.view.*
import com.talvevel.vibrationcontrol.view.handler.helpers.contact.picker.ContactPickerActivity
import com.talvevel.vibrationcontrol.view.handler.helpers.contact.picker.PickedContact
import com.talvevel.vibrationcontrol.view.handler.subhandler.PhoneRingingContactSubHandlerEditActivity
import com.talvevel.vibrationcontrol.view.handler.subhandler.PhoneRingingPrivateNumberSubHandlerEditActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubHandlerEditActivityTest {

    /** The contacts app's store: Carol and Alice have numbers, Bob has none. */
    class FakeContacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            when (uri) {
                // Each phone query returns one number built from the first selection argument;
                // contact id "1", for example, gives "+15551".
                Phone.CONTENT_URI -> MatrixCursor(arrayOf(Phone.NUMBER)).apply { addRow(arrayOf("+1555${args!![0]}")) }
                // The rows come in Carol, Bob, Alice order and Bob has no number. The picker
                // showing Alice then Carol therefore proves it drops Bob and does not keep the
                // provider's order.
                Contacts.CONTENT_URI -> MatrixCursor(arrayOf(Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER)).apply {
                    addRow(arrayOf("3", "Carol", "1")); addRow(arrayOf("2", "Bob", "0")); addRow(arrayOf("1", "Alice", "1"))
                }
                else -> MatrixCursor(arrayOf(Contacts.Photo.PHOTO)) // no photos
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    private val subHandlers get() = PhoneRingingEventHandler.editor(settings).subHandlers

    @Before
    fun setUp() {
        quietStart()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS)
        // Registering under com.android.contacts sends the contacts URIs queried by the picker to
        // FakeContacts.
        Robolectric.setupContentProvider(FakeContacts::class.java, "com.android.contacts")
    }

    /**
     * Opens the call editor and taps one of its floating buttons; callers then follow the activity
     * that the tap started.
     */
    private fun fromCallEditor(button: Int) = launch(PhoneRingingEventHandlerEditActivity::class.java).get().apply { tap(button) }

    @Test
    fun contactPickedFromTheContactsWithNumbersIsStored() {
        val sub = fromCallEditor(R.id.add_contact).follow(PhoneRingingContactSubHandlerEditActivity::class.java)
        // The sub-editor may start more than one activity for a result. The queue is drained until
        // it returns null, and exactly one entry must be the contact picker.
        val pick = generateSequence { shadowOf(sub).nextStartedActivityForResult }
                .filter { it.intent.component?.className == ContactPickerActivity::class.java.name }.single()
        assertEquals(8234, pick.requestCode)
        // The picker is launched with the intent the sub-editor started, as the system would.
        val picker = launch(ContactPickerActivity::class.java, pick.intent).get()
        val list = picker.findViewById<RecyclerView>(R.id.pattern_list)
        assertEquals(listOf("Alice", "Carol"), list.column(R.id.title))
        // Child 0 is Alice, the first row shown.
        list.getChildAt(0).performClick()
        // The result holds the contact's id and name and the numbers that the phone query returned
        // for it.
        assertEquals(PickedContact("1", "Alice", listOf("+15551")), shadowOf(picker).resultIntent.getSerializableExtra("result"))

        // Handing the picker's code and intent back to the sub-editor stores a contact sub-handler
        // for Alice and names the row after her. An alert dialog is shown afterwards.
        shadowOf(sub).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        idle()
        assertEquals(listOf("1"), subHandlers.filterIsInstance<ContactSubHandler>().map { it.contact.id })
        assertEquals("Alice", sub.rowTitle(R.id.row_name))
        assertTrue(alert.isShowing)
    }

    @Test
    fun backingOutOfTheContactPickerStoresNothing() {
        val sub = fromCallEditor(R.id.add_contact).follow(PhoneRingingContactSubHandlerEditActivity::class.java)
        // A cancelled pick with no data finishes the sub-editor and stores no sub-handler.
        shadowOf(sub).receiveResult(Intent(sub, ContactPickerActivity::class.java), Activity.RESULT_CANCELED, null)
        assertTrue(sub.isFinishing)
        assertEquals(emptyList<Any>(), subHandlers)
    }

    @Test
    fun privateNumberPatternIsStoredAndListedInTheCallEditor() {
        val call = launch(PhoneRingingEventHandlerEditActivity::class.java)
        call.get().tap(R.id.add_private_number)
        val sub = call.get().follow(PhoneRingingPrivateNumberSubHandlerEditActivity::class.java)
        // The private-number editor titles its name row with a fixed string and hides the cooldown
        // row.
        assertEquals(str(R.string.activity_edit_sub_handler_phone_private_number), sub.rowTitle(R.id.row_name))
        assertEquals(View.GONE, sub.findViewById<View>(R.id.row_cooldown).visibility)
        sub.tap(R.id.row_pattern, R.id.top_row)
        choose(1)
        assertEquals(listOf(PatternUtil.getPatterns(settings)[1]), subHandlers.filterIsInstance<PrivateNumberSubHandler>().map { it.pattern })

        // Resuming the call editor reloads its list, so the new private-number sub-handler shows
        // up as one row.
        call.pause().resume()
        idle()
        assertEquals(1, call.get().findViewById<LinearLayout>(R.id.sub_pattern_container).childCount)
        call.get().tap(R.id.add_private_number)
        // With a private-number sub-handler stored, the add button puts it in the intent under
        // subHandlerIntentKey, so that editor receives the existing one.
        assertTrue(shadowOf(call.get()).nextStartedActivity.getSerializableExtra(PhoneRingingEventHandlerEditActivity.subHandlerIntentKey) is PrivateNumberSubHandler)
    }
}
