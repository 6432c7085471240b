/*
 * Decides whether a posted notification becomes an event: its package must be a key in the map,
 * ongoing, non-clearable and in-progress notifications are dropped, and text repeating what the
 * package showed before is dropped. Every event that passes is remembered per package in a
 * PreviousNotifications, as its last multiline or last plain notification depending on whether it
 * has text lines, and later notifications are compared against that. load must run first, as it
 * sets the handled packages.
 */
package com.talvevel.vibrationcontrol.notifications.filter

import android.os.Build
import android.service.notification.StatusBarNotification

import com.talvevel.vibrationcontrol.event.AppNotificationEvent
import com.talvevel.vibrationcontrol.event.handler.WhatsAppEventHandler
import com.talvevel.vibrationcontrol.event.handler.util.EventHandlerUtils
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.CrashLogging
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.util.extensions.StatusBarNotificationUtil.hasProgress

class NotificationFilter {

    /**
     * A key with a null value marks a handled package with nothing remembered yet; a missing key
     * means the package is ignored.
     */
    private var apps: MutableMap<String, PreviousNotifications?> = HashMap()

    operator fun invoke(sbn: StatusBarNotification): Option<AppNotificationEvent> {
        return when {
            // Ignore apps that are not handled (they are not in the map at all)
            !apps.containsKey(sbn.packageName) ->
                Option.None()

            // Ignore Not Clearable or On Going or In Progress
            notificationBlockers.any { blocker -> blocker(sbn) } ->
                Option.None()

            else -> {
                val appNotificationEvent = AppNotificationEvent.of(sbn)

                val previousNotifications = apps[sbn.packageName]

                // The repeat checks run only once something is remembered, so the first event from
                // a package, or the first after clearCache, always passes.
                when {
                    // Ignore notifications that repeat earlier text
                    previousNotifications != null &&
                        eventBlockers.any { eventBlocker -> eventBlocker(previousNotifications)(appNotificationEvent) } ->
                        Option.None()

                    else -> {
                        // If event is multiline, we keep track of it in "lastMultiLineNotification"
                        if (appNotificationEvent.notification.textLines != null && appNotificationEvent.notification.textLines!!.isNotEmpty()) {
                            // A multiline event with no record yet also fills lastNotification,
                            // which cannot be null; with a record, only lastMultiLineNotification
                            // changes.
                            apps[sbn.packageName] = previousNotifications
                                ?.copy(lastMultiLineNotification = appNotificationEvent)
                                ?: PreviousNotifications(appNotificationEvent, appNotificationEvent)
                        } else {
                            apps[sbn.packageName] = previousNotifications
                                ?.copy(lastNotification = appNotificationEvent)
                                ?: PreviousNotifications(appNotificationEvent, null)
                        }

                        Option.Some(appNotificationEvent)
                    }
                }
            }
        }
    }

    fun load(settings: Settings) : NotificationFilter {
        try {
            val handledApps = EventHandlerUtils.packages(settings) + WhatsAppEventHandler.packageNameIfEnabled(settings)

            // Packages still handled keep their remembered events, dropped packages lose them, and
            // new ones start at null; if building the list throws, the old map stays and the error
            // is logged.
            apps = handledApps
                .map { handledApp -> handledApp to apps[handledApp] }
                .toMap(HashMap())

        } catch (ex: Throwable) {
            CrashLogging.invoke(settings, "loading notification filter", ex)
        }

        return this
    }

    fun clearCache(appId: String) : Boolean {
        val containsKey = apps.containsKey(appId)
        // Setting null rather than removing keeps the package handled while forgetting its
        // history; the result tells whether the package was handled.
        if (containsKey) apps[appId] = null
        return containsKey
    }

    companion object {

        private val blockNotClearable: (StatusBarNotification) -> Boolean = { sbn ->
            !sbn.isClearable
        }

        private val blockOnGoing: (StatusBarNotification) -> Boolean = { sbn ->
            sbn.isOngoing
        }

        /**
         * hasProgress is only consulted on KitKat or later; on older versions this check never
         * blocks.
         */
        private val blockProgress: (StatusBarNotification) -> Boolean = { sbn ->
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && sbn.hasProgress()
        }

        private val notificationBlockers = listOf(
            blockProgress,
            blockOnGoing,
            blockNotClearable)

        private val blockRepeatingText: (PreviousNotifications) -> ((AppNotificationEvent) -> Boolean) = { previousNotifications ->
            { e ->
                previousNotifications.noNewTextLines(e) ||
                    previousNotifications.repeatedText(e)
            }
        }

        private val eventBlockers = listOf(
            blockRepeatingText
        )
    }
}
