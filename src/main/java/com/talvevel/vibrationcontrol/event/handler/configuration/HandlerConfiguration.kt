/*
 * Base configuration for an event handler. Its constructor holds one Int per setting, some of them
 * optional, plus a changedEvent string. Each operation builds a fresh EventHandlerEditor from the
 * given Settings and this configuration, then reads or writes through that editor. Sub-handler
 * editors are reached through the same editor. Subclasses decide how a handler is loaded from an
 * editor and may return null.
 */
package com.talvevel.vibrationcontrol.event.handler.configuration

import com.talvevel.vibrationcontrol.event.handler.EventHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandler
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.LazyPartialInitialisation
import com.talvevel.vibrationcontrol.util.Option

abstract class HandlerConfiguration<H : EventHandler<*, SH>, SH : SubHandler>(
    val enabled: Int,
    val pattern: Int,
    val patternInCall: Int,
    val patternScreenOn: Int,
    val ringtone: Int,
    val ringtoneEnabled: Int? = null,
    val ringerModes: Int,
    val doNotDisturbModes: Int? = null,

    val compatibilityMode: Int,
    val compatibilityModeVibrateOnly: Int,

    val cooldown: Int? = null,
    val cooldownResetOnClear: Int? = null,
    val reminderIntervalMinutes: Int? = null,
    val reminderRepeatMax: Int? = null,

    val subHandlers:Int? = null,
    val logging:Int? = null,
    val changedEvent:String,
) {

    abstract fun load(handlerEditor: EventHandlerEditor<SH>): H?
    open fun load(settings: Settings): H? {

        // Delegates to the abstract overload, so subclasses only implement loading from an editor.
        return load(editor(settings))
    }

    fun editor(settings: Settings): EventHandlerEditor<SH> =
        EventHandlerEditor(settings, this)

    fun <SSH:SH> subEditor(settings: Settings,subHandler: SSH): SubHandlerEditor<SSH, SH> =
        editor(settings).subHandler(subHandler)

    /**
     * settings() runs inside the lambda, so Settings is read only when a sub-handler is supplied,
     * not when this method is called.
     */
    fun <SSH : SH> subEditor(settings: () -> Settings): LazyPartialInitialisation<SubHandlerEditor<SSH, SH>, SSH> =
        LazyPartialInitialisation.partial { subHandler: SSH -> editor(settings()).subHandler(subHandler) }

    open fun enabled(settings: Settings): Boolean = editor(settings).enabled
    open fun disable(settings: Settings) {
        editor(settings).enabled = false
    }

    open fun removeInCallPattern(settings: Settings) {
        with(editor(settings)) {
            // Acts only if the handler or any sub-handler has an in-call pattern. It then clears
            // the pattern at both levels inside keepEnabled.
            if (patternInCall.nonEmpty || subHandlers.any { it.data.patternInCall != null }) keepEnabled {
                patternInCall = Option.None()
                updateAllSubHandlers { it.copy(patternInCall = null) }
            }
        }
    }

    open fun removeRingtone(settings: Settings) {
        with(editor(settings)) {
            if (ringtone.nonEmpty || subHandlers.any { it.data.ringtone?.uri?.nonEmpty == true }) keepEnabled {
                ringtone = Option.None()
                // The safe call leaves a null ringtone null and keeps its other fields, dropping
                // only the URI.
                updateAllSubHandlers { it.copy(ringtone = it.ringtone?.copy(uriString = null)) }
            }
        }
    }

}
