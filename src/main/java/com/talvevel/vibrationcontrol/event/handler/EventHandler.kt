/*
 * Decides whether an incoming event should produce a vibration result for this handler and, if so,
 * builds that result. handleEvent first calls active (type match outside quiet hours), then asks
 * getSubHandler for an optional sub handler and wraps both in EventResultProducer. The producer
 * resolves every setting from the sub handler's data when it is set, and otherwise from this
 * handler's own fields. result then checks ringer and do-not-disturb modes and picks the in-call,
 * screen-on or default pattern, broadcasting a test result for each outcome.
 */
package com.talvevel.vibrationcontrol.event.handler

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri

import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.AppNotificationEvent
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.RepeatableEvent
import com.talvevel.vibrationcontrol.event.handler.result.EventResult
import com.talvevel.vibrationcontrol.event.handler.ringermode.RingerModes
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandler
import com.talvevel.vibrationcontrol.event.handler.util.EventHandlerUtils
import com.talvevel.vibrationcontrol.event.handler.util.HasPackageName
import com.talvevel.vibrationcontrol.pattern.Pattern
import com.talvevel.vibrationcontrol.services.broadcastevents.LocalBroadcast
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.util.Option.None
import com.talvevel.vibrationcontrol.util.Option.Some

/**
 * The ringtone is used only when ringtoneEnabled is true, and a missing cooldown falls back to the
 * event type's minimum cooldown. Reminder interval and repeat count default to 0.
 */
abstract class EventHandler<SuperEvent : Event, SH : SubHandler>(
        override val type: Event.Type,
        override val title: String,
        val ringtone: Option<Uri> = None(),
        val ringtoneEnabled: Boolean = false,
        override val pattern: Pattern,
        val patternInCall: Option<Pattern>,
        val patternScreenOn: Option<Pattern>,
        val ringerModes: RingerModes,
        val compatibilityMode: Boolean = false,
        val compatibilityModeVibrateOnly: Boolean = false,
        val cooldown: Option<Int> = None(),
        val cooldownResetOnClear: Boolean = false,
        override val subHandlers: List<SH> = emptyList(),
        val reminderIntervalMinutes: Int = 0,
        val reminderRepeatMax: Int = 0
) : DisplayableHandlerWithSubItems<SH> {

    override fun toString(): String =
        "EventHandler(type=$type, ringtone=$ringtone, ringtoneEnabled=$ringtoneEnabled, pattern=$pattern, " +
                "patternInCall=$patternInCall, patternScreenOn=$patternScreenOn, ringerModes=$ringerModes, " +
                "compatibilityMode=$compatibilityMode, cooldown=$cooldown, subHandlers=$subHandlers, " +
                "reminderIntervalMinutes=$reminderIntervalMinutes, reminderRepeatMax=$reminderRepeatMax)"

    override fun getIcon(context: Context): Drawable {
        return type.getIcon(context)
    }

    /**
     * @return true if the event has this handler's type and quiet hours are not in effect
     */
    open fun active(settings: Settings, event: SuperEvent): Boolean {
        // Both conditions must hold, so an event of another type is rejected even outside quiet
        // hours.
        val active = event.type == this.type &&!EventHandlerUtils.isInQuietTime(settings)

        // Every rejection broadcasts a test result for the event before false is returned.
        if (!active) LocalBroadcast.Event.TestResults(settings.context, event, R.string.event_test_quiet_hours)

        return active
    }

    /**
     * Returning null makes EventResultProducer fall back to this handler's own values for every
     * setting.
     */
    open fun getSubHandler(settings: Settings, event: SuperEvent): SubHandler? {
        return null
    }

    /**
     * A producer is built only when active returns true; flatMap then yields the producer's
     * result, so an inactive handler gives None without touching ringer or pattern checks.
     */
    open fun handleEvent(settings: Settings, event: SuperEvent): Option<EventResult> =
        Option(active(settings, event)) {
            EventResultProducer(this, getSubHandler(settings, event), event)
        }.flatMap {
            it.result(settings)
        }

    /**
     * Each property below prefers the sub handler's data and uses the handler's value only when
     * that data, or the specific field in it, is null.
     */
    inner class EventResultProducer(val eventHandler: EventHandler<*,*>, val subHandler: SubHandler?, val event: SuperEvent) {

        private val subHandlerData = subHandler?.data

        val name = subHandler?.title
                    ?: eventHandler.title

        /**
         * The result is named after the event's own title when it has one, while name identifies
         * the handler or sub handler that matched.
         */
        val eventResultName = event.title
                    ?: eventHandler.title

        val pattern = subHandlerData?.pattern
                ?: eventHandler.pattern

        /**
         * The Option is turned into a nullable value so that null here means no in-call pattern,
         * which result relies on.
         */
        val patternInCall = subHandlerData?.patternInCall
                ?: eventHandler.patternInCall.nullable

        val patternScreenOn = subHandlerData?.patternScreenOn
                ?: eventHandler.patternScreenOn.nullable

        val ringerModes = subHandlerData?.ringerModes
                ?: eventHandler.ringerModes

        val eventResultReminder: Option<EventResult.Reminder>

        init {
            // If the sub handler has no reminder at all, both interval and repeat count fall back
            // to the handler's values.
            val reminderIntervalMinutes = subHandlerData?.reminder?.intervalMinutes
                    ?: eventHandler.reminderIntervalMinutes
            val reminderRepeatMax = subHandlerData?.reminder?.repeatMax
                    ?: eventHandler.reminderRepeatMax

            // Non-repeatable events pass null as the repeat count, and the test flag is passed
            // through alongside it.
            eventResultReminder = EventResult.Reminder.of(
                    reminderIntervalMinutes,
                    reminderRepeatMax,
                    (event as? RepeatableEvent<*>)?.repeated,
                    event.isTest()
            )
        }


        /**
         * Cooldown is 0 for test events; otherwise it takes the sub handler's value, then the
         * handler's, then the type's minimum, then 0. The timestamp is the current time for a
         * repeatable event already repeated (repeated = 2 gives now). An unrepeated app
         * notification uses its own event time, and any other event uses now.
         */
        private fun toResult(pattern: Pattern, isScreenOnPattern: Boolean = false, isInCallPattern: Boolean = false): EventResult =
            EventResult(
                    eventHandler.type,
                    this.eventResultName,
                    name,
                    (subHandlerData?.ringtone?.uri
                            ?: eventHandler.ringtone.filter { eventHandler.ringtoneEnabled }),
                    pattern,
                    if (event.isTest()) 0 else Option(subHandlerData?.cooldown)
                            .orElse(eventHandler.cooldown)
                            .orElse(this@EventHandler.type.minimumCooldownSeconds).getOrElse(0),
                    subHandlerData?.cooldownResetOnClear
                            ?: eventHandler.cooldownResetOnClear,
                    subHandlerData?.compatibilityMode
                            ?: eventHandler.compatibilityMode,
                    subHandlerData?.compatibilityModeVibrateOnly
                            ?: eventHandler.compatibilityModeVibrateOnly,
                    isScreenOnPattern,
                    isInCallPattern,
                    Option(HasPackageName.find(setOf<DisplayableHandler?>(eventHandler, subHandler)).firstOrNull()),
                    Option(subHandler?.id),
                    when (event) {
                        is RepeatableEvent<*> ->
                            if ((event.repeated ?: 0) > 0) System.currentTimeMillis()
                            else when (event) {
                                is AppNotificationEvent -> event.time.realTime
                                else -> System.currentTimeMillis()
                            }

                        is AppNotificationEvent -> event.time.realTime
                        else -> System.currentTimeMillis()
                    },
                    eventResultReminder
            )

        /**
         * Checks run in a fixed order, ringer mode, then do-not-disturb, then in call, then screen
         * on, then default. So a call with the screen on uses the in-call pattern.
         */
        fun result(settings: Settings): Option<EventResult> =
            if (!ringerModes.isValidRingerMode(settings)) {
                LocalBroadcast.Event.TestResults(settings.context, event, R.string.event_test_ringer_mode_invalid)
                None()
            } else if (!ringerModes.isValidDoNotDisturbMode(settings)) {
                LocalBroadcast.Event.TestResults(settings.context, event, R.string.event_test_dnd_mode_invalid)
                None()
            } else if (patternInCall != null && (event.test?.inCall ?: EventHandlerUtils.isInCall(settings))) {
                LocalBroadcast.Event.TestResults(settings.context, event, settings.context.getString(R.string.event_test_pattern_in_call, patternInCall, name))
                Some(toResult(patternInCall, isInCallPattern = true))
            } else if (patternScreenOn != null && (event.test?.screenOn ?: EventHandlerUtils.isScreenOn(settings))) {
                LocalBroadcast.Event.TestResults(settings.context, event, settings.context.getString(R.string.event_test_pattern_screen_on, patternScreenOn, name))
                Some(toResult(patternScreenOn, isScreenOnPattern = true))
            } else {
                // The default pattern is used whenever neither alternative pattern applies, so a
                // result is always produced once the mode checks pass.
                LocalBroadcast.Event.TestResults(settings.context, event, settings.context.getString(R.string.event_test_pattern, pattern, name))
                Some(toResult(pattern))
            }
    }
}
