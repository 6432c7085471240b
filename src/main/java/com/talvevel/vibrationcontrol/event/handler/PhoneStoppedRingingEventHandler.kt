/*
 * Handles the event where the phone stops ringing, and it has no settings. The handler is active
 * only while EventHandlerUtils.isInCall reports a call. For every event it receives, handleEvent
 * returns one result carrying a constant pattern. load creates a new instance on each call.
 */
package com.talvevel.vibrationcontrol.event.handler

import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.PhoneStoppedRingingEvent
import com.talvevel.vibrationcontrol.event.handler.result.EventResult
import com.talvevel.vibrationcontrol.event.handler.ringermode.RingerModes
import com.talvevel.vibrationcontrol.event.handler.subhandler.NoSubHandler
import com.talvevel.vibrationcontrol.event.handler.util.EventHandlerUtils
import com.talvevel.vibrationcontrol.pattern.Pattern
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.Option
import kotlin.jvm.JvmStatic

/**
 * The title comes from the class's simple name rather than a string resource, and the pattern
 * comes from the companion constant.
 */
class PhoneStoppedRingingEventHandler :
    EventHandler<PhoneStoppedRingingEvent, NoSubHandler>(
        type = Event.Type.PhoneStoppedRinging,
        title = PhoneStoppedRingingEventHandler::class.java.simpleName,
        pattern = pattern,
        patternInCall = Option.None(),
        patternScreenOn = Option.None(),
        ringerModes = RingerModes(""),
        compatibilityModeVibrateOnly = false
    ) {

    /**
     * This does not call super.active, so the base class's activity checks are bypassed and only
     * the in-call state counts.
     */
    override fun active(settings: Settings, event: PhoneStoppedRingingEvent): Boolean =
        EventHandlerUtils.isInCall(settings)

    /**
     * This bypasses super.handleEvent and returns Some every time, reusing the handler's own type
     * and pattern.
     */
    override fun handleEvent(settings: Settings, event: PhoneStoppedRingingEvent): Option<EventResult> =
        Option.Some(EventResult(type, "", "", pattern = pattern))

    companion object {
        // One shared instance serves both the constructor and handleEvent, so the handler's
        // pattern and the result's pattern are the same object.
        private val pattern = Pattern(longArrayOf(0, 2000))

        // @JvmStatic lets Java code call load directly on the class.
        @JvmStatic
        fun load(): PhoneStoppedRingingEventHandler? =
            PhoneStoppedRingingEventHandler()
    }
}
