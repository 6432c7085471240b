/*
 * Robolectric tests check that RemindersActivity lists the reminders created through
 * LocalBroadcast.Reminder, and that stopping or removing a reminder clears both the list and the
 * alarms. The shadowed AlarmManager's scheduled alarms and Alarms.list() are the two places
 * checked for leftovers. Before each test, Alarms.cancelAll starts from no reminders.
 */
package com.talvevel.vibrationcontrol.view.list

import android.app.AlarmManager
import android.support.v7.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.AppNotificationEvent
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.services.broadcastevents.LocalBroadcast
import com.talvevel.vibrationcontrol.util.Alarms
import com.talvevel.vibrationcontrol.view.*
import com.talvevel.vibrationcontrol.view.handler.subhandler.AppHandlerEditActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemindersActivityTest {

    private val mail = AppNotificationEvent("com.example.mail", notification = AppNotificationEvent.Notification(title = "Alice"))
    /**
     * A getter, so each check reads the shadowed AlarmManager's alarms as they are at that moment.
     */
    private val scheduled get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Before
    fun noReminders() = Alarms.cancelAll(app)

    @Test
    fun remindersShowTheirKindAndStopAllCancelsThem() {
        // Event.Test marks this as a test event. Its row is titled dialog_test_delayed, while the
        // plain notification gets the active-reminder title followed by " #1".
        val test: Event = AppNotificationEvent("com.example.mail", Event.Test(false, false))
        LocalBroadcast.Reminder(app, test, 30_000L)
        LocalBroadcast.Reminder(app, mail, 60_000L)
        val a = launch(RemindersActivity::class.java).get()
        val list = a.findViewById<RecyclerView>(R.id.pattern_list)

        // Compared as sets, so the order of the two rows is not checked.
        assertEquals(setOf(str(R.string.dialog_test_delayed), str(R.string.dialog_reminder_active_title) + " #1"),
                list.column(R.id.title).toSet())
        a.menu(R.id.menu_reminders_stop_all)
        assertEquals(0, list.adapter!!.itemCount)
        // Stop all empties both the list and the scheduled alarms.
        assertTrue(scheduled.isEmpty())
    }

    @Test
    fun tappedReminderCanBeRemovedOrOpened() {
        LocalBroadcast.Reminder(app, mail, 60_000L)
        var a = launch(RemindersActivity::class.java).get()
        a.findViewById<RecyclerView>(R.id.pattern_list).getChildAt(0).performClick()
        dialog!!.click(DialogAction.POSITIVE)
        assertEquals(0, a.findViewById<RecyclerView>(R.id.pattern_list).adapter!!.itemCount)
        // The positive button removes the reminder from the list, from Alarms.list() and from the
        // AlarmManager.
        assertTrue(Alarms.list().none() && scheduled.isEmpty())

        // A new reminder and a fresh activity, because the first reminder is gone.
        LocalBroadcast.Reminder(app, mail, 60_000L)
        a = launch(RemindersActivity::class.java).get()
        a.findViewById<RecyclerView>(R.id.pattern_list).getChildAt(0).performClick()
        dialog!!.click(DialogAction.NEUTRAL)
        assertEquals(AppHandlerEditActivity::class.java.name, a.next())
        // The neutral button opens the app's handler editor and finishes the reminders screen.
        assertTrue(a.isFinishing)
    }
}
