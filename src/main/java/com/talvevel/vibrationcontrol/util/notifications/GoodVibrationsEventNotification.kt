/*
 * Posts a minimum-priority notification naming the handler of an event result, which opens the
 * history screen on click, unless the user turned it off.
 */
package com.talvevel.vibrationcontrol.util.notifications

import android.content.Intent
import android.support.v4.app.NotificationCompat

import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.result.EventResult
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.view.list.HistoryActivity

class GoodVibrationsEventNotification(settings: Settings) : GoodVibrationsNotification(settings) {

    companion object {
        fun setEnabled(settings: Settings, enabled: Boolean) = settings.setBoolean(R.string.setting_notification_on_event, enabled)

        fun isEnabled(settings: Settings) = settings.getBoolean(R.string.setting_notification_on_event, true)
    }

    /**
     * Returns the notification id for a later cancel, or None when disabled; the setting defaults
     * to enabled.
     */
    fun post(eventResult: EventResult): Option<Int> = if (isEnabled(settings)) {
        Option.Some(post(Channel.Event, eventResult.handlerName, NotificationCompat.PRIORITY_MIN))
    } else {
        Option.None()
    }

    override fun clickIntent(): Intent = Intent(context, HistoryActivity::class.java)

}
