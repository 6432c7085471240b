/*
 * Checks the phone call handler's editor screen. Each test opens the screen fresh with
 * notification access given, all tutorials off and the phone and contacts permissions granted. It
 * then taps rows, menu items and dialogs and reads the outcome through a handler editor built anew
 * from settings. The tests cover the pattern pickers, the ringer and Do Not Disturb mode lists and
 * compatibility mode. They also cover the ringtone picker reached through a storage permission
 * request, the menu, the buttons that open the sub-handler editors, and what a refused phone
 * permission does.
 */
package com.talvevel.vibrationcontrol.view.handler

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings.Secure
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.PhoneRingingEventHandler
import com.talvevel.vibrationcontrol.event.handler.ringermode.DoNotDisturbMode
import com.talvevel.vibrationcontrol.event.handler.ringermode.RingerMode
import com.talvevel.vibrationcontrol.pattern.PatternUtil
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.view.*
import com.talvevel.vibrationcontrol.view.handler.subhandler.PhoneRingingContactSubHandlerEditActivity
import com.talvevel.vibrationcontrol.view.handler.subhandler.PhoneRingingPrivateNumberSubHandlerEditActivity
import com.talvevel.vibrationcontrol.view.pattern.PatternListActivity
import com.talvevel.vibrationcontrol.view.wizard.WizardActivity
import com.talvevel.vibrationcontrol.viewhelpers.PopupSpinner
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PhoneRingingEventHandlerEditActivityTest {

    /**
     * This is a getter, so each read builds an editor over the current settings instead of keeping
     * one made before the screen wrote.
     */
    private val editor get() = PhoneRingingEventHandler.editor(settings)

    @Before
    fun setUp() {
        quietStart()
        // Both permissions are granted up front so the screen opens without asking; some tests
        // deny READ_PHONE_STATE again before opening.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS)
    }

    private fun open() = launch(PhoneRingingEventHandlerEditActivity::class.java).get()

    @Test
    fun patternChosenInThePickerIsStoredAndEnablesTheHandlerThenHelpIsShownOnLeaving() {
        val a = open()
        a.tap(R.id.row_pattern, R.id.top_row)
        // Choosing a pattern also enables the handler, so picking one is enough to turn it on.
        choose(2)
        assertEquals(PatternUtil.getPatterns(settings)[2], editor.pattern)
        assertTrue(editor.enabled)

        a.tap(R.id.row_pattern, R.id.top_row)
        // The pattern list's neutral button starts PatternListActivity instead of choosing a
        // pattern.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals(PatternListActivity::class.java.name, a.startedClass())

        a.onBackPressed()
        idle()
        assertTrue(dialog!!.texts().contains(str(R.string.dialog_help_disable_vibrations_title, str(R.string.dialog_help_disable_vibrations_phone))))
        // The help dialog holds the screen open; the screen finishes only after its positive
        // button.
        assertFalse(a.isFinishing)
        dialog!!.click(DialogAction.POSITIVE)
        assertTrue(a.isFinishing)
    }

    @Test
    fun ringerModeDndAndCompatibilityModeRowsStoreTheChoice() {
        val a = open()
        a.tap(R.id.row_ringer_mode)
        // The ringer list allows several choices. Ticking Silent adds it to SoundVibrate and
        // Vibrate, which were already chosen, so the stored set holds all three.
        choose(RingerMode.Silent.ordinal)
        assertEquals(setOf(RingerMode.SoundVibrate, RingerMode.Vibrate, RingerMode.Silent), editor.ringerModes.ringerModes)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.row_dnd).visibility)
        a.tap(R.id.row_dnd)
        // After ticking ALARMS the stored set is ALARMS alone, which shows that no Do Not Disturb
        // mode was chosen before.
        choose(DoNotDisturbMode.ALARMS.ordinal)
        assertEquals(setOf(DoNotDisturbMode.ALARMS), editor.ringerModes.doNotDisturbModes)

        // A toggle left by the back key is undone, so the next OK keeps the stored modes.
        a.tap(R.id.row_ringer_mode)
        shadowOf(alert).clickOnItem(RingerMode.Vibrate.ordinal)
        alert.onBackPressed()
        idle()
        a.tap(R.id.row_ringer_mode)
        // OK is pressed here without ticking anything, so only the toggle undone by the back key
        // could have changed the stored set.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(setOf(RingerMode.SoundVibrate, RingerMode.Vibrate, RingerMode.Silent), editor.ringerModes.ringerModes)
        // The pickers' adapters make a drop-down row when no view is given to reuse, and one can be detached.
        listOf(R.id.row_ringer_mode, R.id.row_dnd).map { a.findViewById<View>(it).findViewById<PopupSpinner>(R.id.spinner) }.forEach {
            // Passing null as the view to reuse makes the adapter build a fresh drop-down row,
            // whose text must equal the item at that position.
            assertEquals(it.adapter.getItem(0), (it.adapter.getDropDownView(0, null, it.parent as ViewGroup) as TextView).text.toString())
            it.setAdapter(null, null)
        }

        // The flag is read before the taps, so the test holds whatever its starting value is: the
        // vibrate-only row must flip it.
        val vibrateOnly = editor.compatibilityModeVibrateOnly
        // Tapping the compatibility row's top part turns compatibility mode on; the next tap, on
        // the vibrate-only row, flips its option.
        a.tap(R.id.row_compatibility_mode, R.id.top_row)
        a.tap(R.id.row_compatibility_mode_only_vibrate_mode)
        assertTrue(editor.compatibilityMode)
        assertEquals(!vibrateOnly, editor.compatibilityModeVibrateOnly)
    }

    @Test
    fun screenOnPatternIsStoredAndInCallPatternIsDroppedWhenPhoneAccessIsRefused() {
        // READ_PHONE_STATE is denied, so an in-call pattern has to ask for it, while the screen-on
        // pattern is stored without any request.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        val a = open()
        a.tap(R.id.row_pattern_screen_on)
        choose(1)
        assertEquals(Option.Some(PatternUtil.getPatterns(settings)[1]), editor.patternScreenOn)
        a.tap(R.id.row_pattern_in_call)
        choose(1)
        // Choosing the in-call pattern asks with request code 18; the test then answers as the
        // system would, with a refusal.
        assertEquals(18, shadowOf(a).lastRequestedPermission.requestCode)
        a.onRequestPermissionsResult(18, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(str(R.string.permissions_phone_denied_in_call_pattern), ShadowToast.getTextOfLatestToast())
        // The refusal drops the in-call pattern, leaving it empty, next to the toast checked
        // above.
        assertTrue(editor.patternInCall.isEmpty())
    }

    @Test
    fun refusedPhonePermissionTurnsTheHandlerOff() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        editor.enabled = true
        val a = open()
        // A refusal under request code 17 disables the whole handler, shows its own toast and
        // finishes the screen.
        a.onRequestPermissionsResult(17, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(str(R.string.permissions_phone_denied_handler), ShadowToast.getTextOfLatestToast())
        assertFalse(editor.enabled)
        assertTrue(a.isFinishing)
    }

    @Test
    fun ringtonePickerOpensAfterTheStorageGrantAndItsResultIsStored() {
        val a = open()
        a.tap(R.id.row_ringtone)
        // Tapping the ringtone row first asks for storage permission with request code 759,
        // instead of opening the picker.
        assertEquals(759, shadowOf(a).nextStartedActivityForResult.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Once the permission is granted, the callback opens the system ringtone picker for
        // ringtone sounds.
        a.onRequestPermissionsResult(759, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val picker = shadowOf(a).nextStartedActivityForResult
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.action)
        assertEquals(RingtoneManager.TYPE_RINGTONE, picker.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0))

        val uri = Uri.parse("content://media/internal/audio/media/7")
        // Robolectric's media player fails on a data source it has no info for, so the URI is
        // registered before the result is delivered.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, uri), ShadowMediaPlayer.MediaInfo())
        // Sending the picker's result back with the picked URI makes the screen store it as the
        // handler's ringtone.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri))
        assertEquals(Option.Some(uri), editor.ringtone)
    }

    @Test
    fun menuTogglesRingtoneOpensHelpAndDeletesTheHandler() {
        editor.enabled = true
        val a = open()
        // The ringtone menu item hides the ringtone row.
        a.menu(R.id.menu_toggle_ringtones)
        assertEquals(View.GONE, a.findViewById<View>(R.id.row_ringtone).visibility)
        a.menu(R.id.menu_help)
        assertEquals(WizardActivity::class.java.name, a.startedClass())
        // Delete asks first; confirming disables the handler and finishes the screen.
        a.menu(R.id.menu_delete)
        dialog!!.click(DialogAction.POSITIVE)
        assertFalse(editor.enabled)
        assertTrue(a.isFinishing)
    }

    @Test
    fun testMenuSendsTheCallAndShowsTheResult() {
        // An empty listener list means notification access is gone, so the test call has no
        // service to reach and a toast says so.
        Secure.putString(app.contentResolver, "enabled_notification_listeners", "")
        val a = open()
        a.menu(R.id.menu_test)
        // The test menu offers two cases, screen on and in call. OK on that list then shows the
        // no-service toast and the result dialog.
        assertEquals(listOf(str(R.string.activity_edit_handler_test_screen_on), str(R.string.activity_edit_handler_test_in_call)),
                (0 until alert.listView.adapter.count).map { alert.listView.adapter.getItem(it).toString() })
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(str(R.string.event_test_no_service), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog!!.texts().contains(str(R.string.dialog_call_handler_test_title)))
    }

    @Test
    fun floatingButtonsOpenTheContactAndPrivateNumberEditors() {
        val a = open()
        // Each floating button starts its own sub-handler editor; startedClass takes the started
        // activities in order, so each check sees only the latest tap.
        a.tap(R.id.add_contact)
        assertEquals(PhoneRingingContactSubHandlerEditActivity::class.java.name, a.startedClass())
        a.tap(R.id.add_private_number)
        assertEquals(PhoneRingingPrivateNumberSubHandlerEditActivity::class.java.name, a.startedClass())
    }
}
