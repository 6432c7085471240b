/*
 * Robolectric tests drive the WhatsApp handler editor screen. They check its views and the values
 * that WhatsAppEventHandler.editor(settings) reads back. Each test opens the activity and acts on
 * it through taps, dialog buttons, number rows, menu items or permission results. It then checks
 * visibility, started activities, toasts or stored settings. The purchase flag in settings decides
 * which add buttons appear, so the paid test sets it before opening the screen.
 */
package com.talvevel.vibrationcontrol.view.handler

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.provider.Settings.Secure
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.WhatsAppEventHandler
import com.talvevel.vibrationcontrol.notifications.com.whatsapp.WhatsAppGroupSubHandler
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.view.*
import com.talvevel.vibrationcontrol.view.handler.subhandler.WhatsAppContactPickedSubHandlerEditActivity
import com.talvevel.vibrationcontrol.view.handler.subhandler.WhatsAppGroupSubHandlerEditActivity
import com.talvevel.vibrationcontrol.view.handler.subhandler.WhatsAppGroupsSubHandlerEditActivity
import com.talvevel.vibrationcontrol.view.list.RemindersActivity
import com.talvevel.vibrationcontrol.view.pattern.find
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WhatsAppEventHandlerEditActivityTest {

    /**
     * A getter, so every use calls editor(settings) again, after the activity has acted.
     */
    private val editor get() = WhatsAppEventHandler.editor(settings)

    @Before
    fun setUp() = quietStart()

    private fun open() = launch(WhatsAppEventHandlerEditActivity::class.java).get()

    /**
     * Gives one Boolean per id, in the order given. Only GONE counts as hidden, so an INVISIBLE
     * view reads as true.
     */
    private fun visibility(a: WhatsAppEventHandlerEditActivity, vararg ids: Int) = ids.map { a.findViewById<View>(it).visibility != View.GONE }

    @Test
    fun unpaidShowsThePurchaseButtonAndDialogAndStaysUnpaid() {
        val a = open()
        // Unpaid: the purchase button and the preview button are shown, and the real add-group
        // button is hidden.
        assertEquals(listOf(true, true, false),
                visibility(a, R.id.purchase, R.id.add_group_pattern_preview, R.id.add_group_pattern))
        a.tap(R.id.add_group_pattern_preview)
        assertTrue(dialog!!.texts().contains(str(R.string.dialog_purchase_integration_title)))
        dialog!!.click(DialogAction.POSITIVE)
        // assertNotEquals(true, …) passes whether the flag is false or was never written. Pressing
        // the positive button of the purchase dialog alone must not set it.
        assertNotEquals(true, settings.getBoolean(R.string.setting_whatsapp_integration_purchased, false))
        assertEquals(listOf(true), visibility(a, R.id.purchase))
        // No activity has been started by any step of the unpaid flow.
        assertNull(a.next())
    }

    @Test
    fun paidFloatingMenuAddsAGroupByNameAndOpensContactAndAllGroups() {
        // Set before open() so the first layout already shows the paid buttons, as the next
        // assertion checks.
        settings.setBoolean(R.string.setting_whatsapp_integration_purchased, true)
        val a = open()
        assertEquals(listOf(false, false, true),
                visibility(a, R.id.purchase, R.id.add_group_pattern_preview, R.id.add_group_pattern))
        a.tap(R.id.add_contact_picked_pattern)
        assertEquals(WhatsAppContactPickedSubHandlerEditActivity::class.java.name, a.next())
        a.tap(R.id.add_groups_pattern)
        assertEquals(WhatsAppGroupsSubHandlerEditActivity::class.java.name, a.next())

        a.tap(R.id.add_group_pattern)
        // The group button leads to the group sub-handler editor, whose name dialog is filled in
        // and confirmed.
        val group = a.follow(WhatsAppGroupSubHandlerEditActivity::class.java)
        dialog!!.apply { find<EditText>().setText("Family") }.click(DialogAction.POSITIVE)
        // Confirming stores exactly one WhatsAppGroupSubHandler, named Family, and the editor's
        // name row shows the same name.
        assertEquals(listOf("Family"), editor.subHandlers.filterIsInstance<WhatsAppGroupSubHandler>().map { it.name })
        assertEquals("Family", group.rowTitle(R.id.row_name))
        assertTrue(alert.isShowing)
    }

    @Test
    fun reminderCooldownResetAndLoggingRowsStoreTheChoice() {
        val a = open()
        assertEquals(WhatsAppEventHandler.packageName, a.findViewById<View>(R.id.row_name).findViewById<TextView>(R.id.description).text.toString())
        // The row's two numbers are stored as one value: 2 and 5 give 125, that is 2 × 60 + 5.
        a.setNumbers(R.id.row_cooldown, 2, 5)
        assertEquals(Option.Some(125), editor.cooldown)
        a.setNumbers(R.id.row_reminder, 3, 4)
        // The reminder row keeps its two numbers apart: 3 becomes the interval and 4 the repeat
        // maximum.
        assertEquals(3 to 4, editor.reminderIntervalMinutes to editor.reminderRepeatMax)
        // Clicking the toggle inside the cooldown row's sub rows flips the stored reset flag,
        // whatever its starting value.
        val reset = editor.cooldownResetOnClear
        a.findViewById<View>(R.id.row_cooldown).findViewById<View>(R.id.sub_rows).findViewById<View>(R.id.toggle).performClick()
        assertEquals(!reset, editor.cooldownResetOnClear)

        // Turning logging on from the name row also requests storage permission. The test answers
        // that same request below with a denial.
        val name = a.logByTheNameRow()
        assertTrue(editor.logging)
        // While logging is on, the row is tinted with gv_redSuperLight.
        assertEquals(app.resources.getColor(R.color.gv_redSuperLight), (name.background as ColorDrawable).color)
        a.onRequestPermissionsResult(shadowOf(a).lastRequestedPermission.requestCode,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        // A denied WRITE_EXTERNAL_STORAGE turns logging back off, and the row background returns
        // to white.
        assertFalse(editor.logging)
        assertEquals(Color.WHITE, (name.background as ColorDrawable).color)
    }

    @Test
    fun testMenuSendsTheEventNowOrInThirtySecondsAndShowsTheResult() {
        // The notification listener setting is overwritten before the screen opens. With that
        // value, testing at once ends in the event_test_no_service toast.
        Secure.putString(app.contentResolver, "enabled_notification_listeners", "")
        val a = open()
        a.menu(R.id.menu_test)
        // Choosing the first list item and pressing the positive button sends the test event at
        // once.
        shadowOf(alert).clickOnItem(0)
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The toast is read only after idle() has let posted work run.
        assertEquals(str(R.string.event_test_no_service), ShadowToast.getTextOfLatestToast())
        a.menu(R.id.menu_test)
        // The neutral button schedules the test instead, and the screen then opens
        // RemindersActivity.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals(RemindersActivity::class.java.name, a.next())
    }
}
