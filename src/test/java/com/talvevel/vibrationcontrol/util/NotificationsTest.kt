/*
 * Checks that the start notification and the notification shown after an app pattern plays open
 * the status screen and the history list. Once one post is handled, every shown notification is
 * keyed by its text. Sending each content intent and idling the looper must then start the
 * matching activity.
 */
package com.talvevel.vibrationcontrol.util

import android.app.Notification
import android.app.NotificationManager
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.services.ServiceTestBase
import com.talvevel.vibrationcontrol.util.notifications.GoodVibrationsStartNotification
import com.talvevel.vibrationcontrol.view.StatusScreenActivity
import com.talvevel.vibrationcontrol.view.list.HistoryActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest : ServiceTestBase() {
    @Test
    fun theStartAndThePlayingNotificationsOpenStatusAndHistory() {
        GoodVibrationsStartNotification.setSuccessNotificationEnabled(settings, true)
        appHandler()
        startService()
        post("Hi there")
        until { History.list().isNotEmpty() }
        // Notifications with the same text would keep only the last intent.
        val shown = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
                .associate { it.extras.getString(Notification.EXTRA_TEXT) to it.contentIntent }

        // "Mail" is the title that appHandler gives the app.
        mapOf(ctx.getString(R.string.notification_start_success) to StatusScreenActivity::class.java, "Mail" to HistoryActivity::class.java)
                .forEach { (text, screen) ->
                    shown.getValue(text).send()
                    idle()
                    assertEquals(screen.name, shadowOf(ctx).nextStartedActivity.component!!.className)
                }
    }
}
