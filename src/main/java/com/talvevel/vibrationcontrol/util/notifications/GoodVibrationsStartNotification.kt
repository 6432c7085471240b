/*
 * Posts a notification about whether a start succeeded, opening the status screen on click, with
 * separate user settings for the success and the failure notice.
 */
package com.talvevel.vibrationcontrol.util.notifications

import android.content.Intent
import android.support.v4.app.NotificationCompat

import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.view.StatusScreenActivity

class GoodVibrationsStartNotification(settings: Settings) : GoodVibrationsNotification(settings) {

    companion object {
        fun setSuccessNotificationEnabled(settings: Settings, enabled: Boolean) = settings.setBoolean(R.string.setting_notification_on_start_success, enabled)

        fun isSuccessNotificationEnabled(settings: Settings) = settings.getBoolean(R.string.setting_notification_on_start_success)

        fun setFailureNotificationEnabled(settings: Settings, enabled: Boolean) = settings.setBoolean(R.string.setting_notification_on_start_failure, enabled)

        fun isFailureNotificationEnabled(settings: Settings) = settings.getBoolean(R.string.setting_notification_on_start_failure, true)
    }

    /**
     * Success posts at minimum priority and reads its setting without an explicit default, while
     * failure posts at default priority and is on unless switched off; both use the Status channel
     * and return Some(id) only when a notification was posted.
     */
    fun post(started: Boolean): Option<Int> = when(started) {
        true -> {
            if (isSuccessNotificationEnabled(settings)) {
                Option.Some(post(Channel.Status, R.string.notification_start_success, NotificationCompat.PRIORITY_MIN))
            } else {
                Option.None()
            }
        }
        false -> if (isFailureNotificationEnabled(settings)) {
            Option.Some(post(Channel.Status, R.string.notification_start_failed))
        } else {
            Option.None()
        }
    }

    override fun clickIntent(): Intent = Intent(context, StatusScreenActivity::class.java)

}
