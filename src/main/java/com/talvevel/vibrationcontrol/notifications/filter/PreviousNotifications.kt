/*
 * Remembers one package's last plain and last multiline events and tests whether a new event
 * repeats them.
 */
package com.talvevel.vibrationcontrol.notifications.filter

import com.talvevel.vibrationcontrol.event.AppNotificationEvent

data class PreviousNotifications(
    val lastNotification: AppNotificationEvent,
    val lastMultiLineNotification: AppNotificationEvent?
) {

    fun repeatedText(event: AppNotificationEvent): Boolean {
        // Only texts over 20 characters count: a 25-character text found in the last text or any
        // remembered line is a repeat; shorter texts never are.
        return when {
            (event.notification.text?.length ?: 0) > 20
                && (lastNotification.notification.text?.contains(event.notification.text!!) ?: false
                    || lastMultiLineNotification?.notification?.textLines?.any { text -> text.contains(event.notification.text!!) } ?: false)
                -> true
            else -> false
        }
    }

    fun noNewTextLines(event: AppNotificationEvent): Boolean {
        // An empty line list passes as no new lines, since all is true when empty.
        return event.notification.textLines != null &&
            lastMultiLineNotification?.notification?.textLines != null &&
            event.notification.textLines!!.all { line -> lastMultiLineNotification.notification?.textLines!!.contains(line) }
    }

}
