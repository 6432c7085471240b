/*
 * Robolectric tests cover MainActivity's main screen. This includes the empty state, handler cards
 * and their sub rows, the floating add menu, runtime permission requests, the changelog dialog and
 * the first-run tutorial offer. Tests that need a card store a phone handler with one sub-handler
 * through PhoneRingingEventHandler.editor before launching. Many tests call quietStart first.
 * Dialogs, started activities, toasts and settings are read back after each step. A test that does
 * not call quietStart sees the changelog or tutorial offer.
 */
package com.talvevel.vibrationcontrol.view.main

import android.Manifest.permission.READ_PHONE_STATE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.getkeepsafe.taptargetview.TapTargetView
import com.github.clans.fab.FloatingActionMenu
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.handler.PhoneRingingEventHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.PrivateNumberSubHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandlerData
import com.talvevel.vibrationcontrol.pattern.Pattern
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.util.tutorial.Tutorial
import com.talvevel.vibrationcontrol.util.tutorial.Tutorials
import com.talvevel.vibrationcontrol.view.*
import com.talvevel.vibrationcontrol.view.handler.PhoneRingingEventHandlerEditActivity
import com.talvevel.vibrationcontrol.view.handler.subhandler.PhoneRingingContactSubHandlerEditActivity
import com.talvevel.vibrationcontrol.view.handler.subhandler.PhoneRingingPrivateNumberSubHandlerEditActivity
import com.talvevel.vibrationcontrol.view.list.AppListActivity
import com.talvevel.vibrationcontrol.view.wizard.WizardActivity
import it.gmariotti.changelibs.library.view.ChangeLogRecyclerView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Stores a single PrivateNumberSubHandler under the phone handler, so the list shows one call
     * card with one sub row.
     */
    private fun phoneHandlerWithSubRow() {
        PhoneRingingEventHandler.editor(settings).subHandlers =
                arrayListOf(PrivateNumberSubHandler(Event.Type.PhoneRinging, SubHandlerData(Pattern(longArrayOf(100, 50)))))
    }

    @Test
    fun startShowsToolbarEmptyListAndOpenAddMenu() {
        // With nothing set up, the list is empty, the empty view is visible and the add menu is
        // already open.
        val a = launch(MainActivity::class.java).get()

        assertEquals(str(R.string.app_name), a.supportActionBar!!.title)
        assertEquals(0, a.findViewById<RecyclerView>(R.id.pattern_list).adapter!!.itemCount)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.empty).visibility)
        assertTrue(a.findViewById<FloatingActionMenu>(R.id.add).isOpened)
        assertEquals(View.GONE, a.findViewById<View>(R.id.add_call_contact_pattern).visibility)
    }

    @Test
    fun cardsOpenTheirEditorsAndMenuStoresSubRowsAndOpensHelp() {
        quietStart()
        phoneHandlerWithSubRow()
        // READ_PHONE_STATE is granted before launch.
        shadowOf(app).grantPermissions(READ_PHONE_STATE)
        val a = launch(MainActivity::class.java).get()
        val list = a.findViewById<RecyclerView>(R.id.pattern_list)

        assertEquals(1, list.adapter!!.itemCount)
        val card = list.getChildAt(0)
        assertEquals(str(R.string.activity_edit_handler_call_name), card.findViewById<TextView>(R.id.title).text.toString())
        // The card body opens the handler editor, and a sub row opens the editor for that
        // sub-handler.
        card.findViewById<View>(R.id.card).performClick()
        assertEquals(PhoneRingingEventHandlerEditActivity::class.java.name, a.next())
        val subRows = card.findViewById<ViewGroup>(R.id.sub_rows)
        subRows.getChildAt(0).performClick()
        assertEquals(PhoneRingingPrivateNumberSubHandlerEditActivity::class.java.name, a.next())

        // The toggle stores false for showing sub patterns. After a relayout, the card has no sub
        // rows.
        a.menu(R.id.menu_toggle_main_show_sub_handlers)
        assertFalse(settings.getBoolean(R.string.setting_main_show_sub_patterns, true))
        list.relayout()
        assertEquals(0, list.getChildAt(0).findViewById<ViewGroup>(R.id.sub_rows).childCount)

        a.menu(R.id.menu_help)
        assertEquals(WizardActivity::class.java.name, a.next())
    }

    @Test
    fun addMenuOpensEditorsAndExplainsSmsIsUnavailable() {
        quietStart()
        val a = launch(MainActivity::class.java).get()

        a.findViewById<View>(R.id.add_app_pattern).performClick()
        assertEquals(AppListActivity::class.java.name, a.next())
        a.findViewById<View>(R.id.add_call_pattern).performClick()
        assertEquals(PhoneRingingEventHandlerEditActivity::class.java.name, a.next())
        a.findViewById<View>(R.id.add_call_contact_pattern).performClick()
        assertEquals(PhoneRingingContactSubHandlerEditActivity::class.java.name, a.next())
        // The SMS button starts no activity; it shows the unavailable dialog.
        a.findViewById<View>(R.id.add_sms_pattern).performClick()
        assertTrue(dialog!!.texts().contains(str(R.string.dialog_sms_mms_unavailable_title)))
    }

    @Test
    fun permissionsAreAskedOnceAndADeniedOneTurnsOffWhatNeedsIt() {
        quietStart()
        phoneHandlerWithSubRow()
        val c = launch(MainActivity::class.java)
        val a = c.get()

        // Without the permission granted, launching requests READ_PHONE_STATE and nothing else.
        val asked = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(READ_PHONE_STATE), asked.requestedPermissions)
        c.pause().resume()
        // Pausing and resuming does not ask again: the last request is still the same object.
        assertSame(asked, shadowOf(a).lastRequestedPermission)

        // Denying it disables the phone handler and shows the phone-denied toast.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        assertFalse(PhoneRingingEventHandler.enabled(settings))
        assertEquals(str(R.string.permissions_phone_denied_handler), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusingPhoneAndStorageLeavesTheCallHandlerOff() {
        quietStart()
        // An in-call pattern and a ringtone are stored, so the launch asks for more than the phone
        // permission alone.
        PhoneRingingEventHandler.editor(settings).apply {
            patternInCall = Option.Some(Pattern(longArrayOf(20, 20)))
            ringtone = Option.Some(Uri.parse("content://media/internal/audio/media/7"))
        }
        val c = launch(MainActivity::class.java)
        val a = c.get()

        val asked = shadowOf(a).lastRequestedPermission
        // Every permission in the request is denied, with one result per requested permission.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PERMISSION_DENIED })
        c.pause().resume()
        idle()
        assertFalse(PhoneRingingEventHandler.enabled(settings))
        // After resume and idle(), the call handler is off and no card is listed.
        assertEquals(0, a.findViewById<RecyclerView>(R.id.pattern_list).adapter!!.itemCount)
    }

    @Test
    fun changelogShowsOncePerVersion() {
        quietStart()
        phoneHandlerWithSubRow()
        shadowOf(app).grantPermissions(READ_PHONE_STATE)

        launch(MainActivity::class.java)
        // The first launch opens the changelog dialog.
        val changelog = dialog!!
        assertEquals(1, changelog.window!!.decorView.views<ChangeLogRecyclerView>().size)
        changelog.click(DialogAction.POSITIVE)
        launch(MainActivity::class.java)
        // After it is confirmed, a second launch opens no new dialog, so the latest dialog is
        // still the changelog.
        assertSame(changelog, dialog)
    }

    @Test
    fun firstRunTutorialIsOfferedUntilDisabled() {
        // No quietStart here, so the launch offers the tutorial.
        grantNotificationAccess()

        val a = launch(MainActivity::class.java).get()
        val offer = dialog!!
        assertTrue(offer.texts().contains(str(R.string.dialog_tutorial_init_title)))
        offer.click(DialogAction.POSITIVE)
        // Accepting the offer puts one TapTargetView over the activity.
        assertEquals(1, a.window.decorView.views<TapTargetView>().size)

        launch(MainActivity::class.java)
        val again = dialog!!
        // Accepting does not stop the offer: the next launch shows a new dialog.
        assertNotSame(offer, again)
        again.click(DialogAction.NEGATIVE)
        // Declining disables the tutorials. None stays partially active, and the floating-call
        // tutorial can no longer show.
        assertFalse(Tutorials.partiallyActive(settings) || Tutorial.canShow(settings, R.string.setting_tutorial_floating_call))
        launch(MainActivity::class.java)
        // Once declined, a launch shows no new offer.
        assertSame(again, dialog)

        // one tutorial to go: it starts without the offer
        settings.unset(Tutorials.FLOATING_MAIN)
        val later = launch(MainActivity::class.java).get()
        assertSame(again, dialog)
        // The remaining tutorial adds one TapTargetView while the latest dialog stays the declined
        // one.
        assertEquals(1, later.window.decorView.views<TapTargetView>().size)
    }
}
