/*
 * Wraps LocalBroadcastManager to send and read in-process broadcasts for events. invoke sends bare
 * action strings. Event sends an Event as a Serializable extra, and TestResults adds a result text
 * for test events. Reminder wraps the event in a Bundle and schedules it through Alarms instead of
 * broadcasting it. The get functions read payloads back as Options, and Receiver registers
 * listeners with the same manager.
 */
package com.talvevel.vibrationcontrol.services.broadcastevents

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager

import com.talvevel.vibrationcontrol.event.AppNotificationEvent
import com.talvevel.vibrationcontrol.event.RepeatableEvent
import com.talvevel.vibrationcontrol.util.Alarms
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.util.extensions.bundle.withSerializable
import com.talvevel.vibrationcontrol.util.extensions.intent.put

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object LocalBroadcast {
    @JvmField
    val RELOAD_REQUIRED: String = "com.talvevel.event.import"

    @JvmField
    val EVENT_HANDLER_UPDATED_MMS: String = "com.talvevel.event.handlers.updated.mms"
    @JvmField
    val EVENT_HANDLER_UPDATED_SMS: String = "com.talvevel.event.handlers.updated.sms"
    @JvmField
    val EVENT_HANDLER_UPDATED_RINGING: String = "com.talvevel.event.handlers.updated.call"
    @JvmField
    val EVENT_HANDLER_UPDATED_APP: String = "com.talvevel.event.handlers.updated.app"
    @JvmField
    val EVENT_HANDLER_UPDATED_WHATSAPP: String = "com.talvevel.event.handlers.updated.whatsapp"

    @JvmField
    val EVENT_TEST_RESULT: String = "com.talvevel.event.test.result"

    val EVENT: String = "com.talvevel.event"
    /**
     * Key shared by EVENT and EVENT_TEST_RESULT intents, so Event.get also reads the event from a
     * test-result intent.
     */
    private val EVENT_PAYLOAD = "event"
    private val EVENT_TEST_RESULT_TEXT = "event.test.result"

    val REMINDER: String = "com.talvevel.event.reminder"
    private val REMINDER_PAYLOAD = "reminder"
    private val REMINDER_EVENT = "reminder.event"

    @JvmStatic
    operator fun invoke(context: Context, type: String): Boolean {
        if (EVENT == type) {
            throw IllegalArgumentException("Cannot send event without data!")
        }
        return LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(type))
    }

    object Event {
        @JvmStatic
        operator fun invoke(context: Context, event: com.talvevel.vibrationcontrol.event.Event): Boolean {
            return LocalBroadcastManager.getInstance(context)
                .sendBroadcast(Intent(EVENT).put(EVENT_PAYLOAD, event))
        }

        @JvmStatic
        operator fun get(intent: Intent) =
            Option(intent.getSerializableExtra(EVENT_PAYLOAD))
                .map { it as com.talvevel.vibrationcontrol.event.Event }

        object TestResults {
            @JvmStatic
            operator fun invoke(
                context: Context,
                event: com.talvevel.vibrationcontrol.event.Event,
                result: String
            ): Boolean {
                // Non-test events send nothing and return false. Because && short-circuits, no
                // intent is built for them.
                return event.isTest() &&
                    LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(
                            Intent(EVENT_TEST_RESULT)
                                .put(EVENT_PAYLOAD, event)
                                .put(EVENT_TEST_RESULT_TEXT, result)
                        )
            }

            @JvmStatic
            operator fun invoke(
                context: Context,
                event: com.talvevel.vibrationcontrol.event.Event,
                resultRes: Int
            ): Boolean {
                // The resource is resolved only for test events, since getString sits on the right
                // of &&.
                return event.isTest() &&
                    LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(
                            Intent(EVENT_TEST_RESULT)
                                .put(EVENT_PAYLOAD, event)
                                .put(EVENT_TEST_RESULT_TEXT, context.getString(resultRes))
                        )
            }

            @JvmStatic
            fun getText(intent: Intent): Option<String> =
                when {
                    // Any other action gives None, even if the intent holds the text extra.
                    intent.action == EVENT_TEST_RESULT -> Option.Some(
                        intent.getStringExtra(EVENT_TEST_RESULT_TEXT)
                    )
                    else -> Option.None()
                }
        }
    }

    object Reminder {
        @JvmStatic
        operator fun invoke(
            context: Context,
            event: com.talvevel.vibrationcontrol.event.Event,
            interval: Long,
            maxRepeats: Int = 1
        ) {
            invoke(context, event, interval, maxRepeats, null)
        }

        operator fun invoke(
            context: Context,
            event: com.talvevel.vibrationcontrol.event.Event,
            interval: Long,
            maxRepeats: Int = 1,
            onCancel: (() -> Unit)? = null
        ) {
            // A test event gets one alarm under the fixed id "test", with the optional cancel
            // callback. A repeatable event goes to the RepeatableEvent overload. Any other event
            // schedules nothing.
            if (event.isTest()) {
                Alarms.setAlarm(context, interval, intent(event), "test", onCancel = onCancel)
            } else if (event is RepeatableEvent<*>) {
                // The smart cast makes this resolve to the RepeatableEvent overload rather than
                // recurse. onCancel is not passed on.
                invoke(context, event, interval, maxRepeats)
            }
        }

        operator fun invoke(
            context: Context,
            lastEvent: RepeatableEvent<*>,
            interval: Long,
            maxRepeats: Int = 1
        ) {
            // A null count counts as 0. Example: with maxRepeats = 1, a fresh event (0 < 1)
            // schedules one repeat, and an event whose repeated count is 1 schedules none.
            val repeat: Int = lastEvent.repeated ?: 0
            if (repeat < maxRepeats) {
                val event = lastEvent.repeat()
                // Alarm id: app notifications are keyed per package so they can be cancelled individually
                val id = when (event) {
                    is AppNotificationEvent -> "App:" + event.packageName
                    else -> event.type.toString()
                }
                Alarms.setAlarm(context, interval, intent(event), id)
            }
        }

        /**
         * Builds the same "App:" id as the RepeatableEvent overload, so only app-notification
         * reminders can be cancelled by package.
         */
        fun cancel(context: Context, packageName: String) {
            Alarms.cancelAlarm(context, "App:$packageName")
        }

        /**
         * Unpacks the two levels written by intent(): the Bundle under REMINDER_PAYLOAD, then the
         * event under REMINDER_EVENT.
         */
        operator fun get(intent: Intent) = Option(intent.getBundleExtra(REMINDER_PAYLOAD))
            .map { it.getSerializable(REMINDER_EVENT) }
            .map { it as com.talvevel.vibrationcontrol.event.Event }

        private fun intent(event: com.talvevel.vibrationcontrol.event.Event): Intent {
            return Bundle().withSerializable(REMINDER_EVENT, event).let {
                Intent(REMINDER).put(REMINDER_PAYLOAD, it)
            }
        }
    }

    object Receiver {
        /**
         * Registration goes through LocalBroadcastManager, so receivers get only broadcasts sent
         * through it within this process, such as the ones above, and not system broadcasts.
         */
        fun register(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
        }

        fun unregister(context: Context, receiver: BroadcastReceiver) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        }
    }
}
