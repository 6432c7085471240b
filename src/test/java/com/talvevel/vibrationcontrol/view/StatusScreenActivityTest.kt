/*
 * Checks the status screen's rows and where tapping them leads. The first test sets a quiet-hours
 * window around the current hour, leaves notification access ungranted and enables no handler,
 * then reads each bad row and follows it. The second lists the listener service as running,
 * enables the phone handler and sets the Do Not Disturb filter to priority. It then pauses and
 * resumes the screen so the rows are worked out again from the new state.
 */
package com.talvevel.vibrationcontrol.view

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import android.view.View
import android.widget.TextView
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.PhoneRingingEventHandler
import com.talvevel.vibrationcontrol.services.GoodVibrationsNotificationListenerService
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class StatusScreenActivityTest {

    private fun StatusScreenActivity.row(id: Int) = findViewById<View>(id)
    private fun StatusScreenActivity.description(id: Int) = row(id).findViewById<TextView>(R.id.description).text.toString()

    @Test
    fun badRowsSayWhatIsWrongAndLeadToTheFix() {
        // The window runs from the start of the current hour to the start of the next; at 23:15,
        // for example, it is 23:00 to 0:00, since % 24 wraps the end hour.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        settings.setBoolean(R.string.setting_quiet_hours_enabled, true)
        settings.setInt(R.string.setting_quiet_hours_start_hour, hour)
        settings.setInt(R.string.setting_quiet_hours_start_minute, 0)
        settings.setInt(R.string.setting_quiet_hours_end_hour, (hour + 1) % 24)
        settings.setInt(R.string.setting_quiet_hours_end_minute, 0)
        val a = launch(StatusScreenActivity::class.java).get()

        assertEquals(str(R.string.activity_status_screen_nl_service_bad), a.description(R.id.row_nl_service_running))
        a.row(R.id.row_nl_service_running).performClick()
        // With no listener access granted, tapping the bad service row opens the system screen for
        // notification listener settings.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(a).nextStartedActivity.action)
        assertEquals(str(R.string.activity_status_screen_quiet_hours_active), a.description(R.id.row_quiet_hours_active))
        a.row(R.id.row_quiet_hours_active).performClick()
        assertEquals(QuietTimesActivity::class.java.name, a.next())
        // The filter row is hidden while no Do Not Disturb filter is set. The handlers row is
        // shown because no handler is enabled yet; the second test hides it by enabling one.
        assertEquals(View.GONE, a.row(R.id.row_notification_filter).visibility)
        assertEquals(View.VISIBLE, a.row(R.id.row_event_handlers_not_empty).visibility)
        a.row(R.id.row_event_handlers_not_empty).performClick()
        // Tapping the handlers row closes the status screen rather than starting another one.
        assertTrue(a.isFinishing)
    }

    @Test
    fun goodRowsAndDoNotDisturbFollowEachResume() {
        // Listing the listener service among the running services makes the service row read good.
        // No quiet hours are set in this test, so that row is hidden.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, GoodVibrationsNotificationListenerService::class.java)
        }))
        val c = launch(StatusScreenActivity::class.java)
        val a = c.get()
        assertEquals(str(R.string.activity_status_screen_nl_service_good), a.description(R.id.row_nl_service_running))
        assertEquals(View.GONE, a.row(R.id.row_quiet_hours_active).visibility)

        PhoneRingingEventHandler.editor(settings).enabled = true
        val notifications = app.getSystemService(NotificationManager::class.java)
        // Android lets an app change the interruption filter only with notification policy access,
        // so the shadow grants it first.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true)
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        // The screen picks up the new handler and filter on resume, so the rows change only after
        // this pause and resume.
        c.pause().resume()
        assertEquals(View.GONE, a.row(R.id.row_event_handlers_not_empty).visibility)
        assertEquals(View.VISIBLE, a.row(R.id.row_notification_filter).visibility)
        assertEquals(str(R.string.activity_status_screen_notification_filter_active), a.description(R.id.row_notification_filter))
    }
}
