/*
 * Handles incoming-call events. The companion maps each call setting to a string key, and load
 * builds a handler from an EventHandlerEditor only when calls are enabled, sorting the
 * sub-handlers first. For each ringing event, active decides whether the handler applies.
 * getSubHandler then picks the first sub-handler in that sorted order that matches the call.
 * contactIds reports the contacts that those sub-handlers reference.
 */
package com.talvevel.vibrationcontrol.event.handler

import android.content.Context
import android.net.Uri
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.PhoneRingingEvent
import com.talvevel.vibrationcontrol.event.handler.configuration.EventHandlerEditor
import com.talvevel.vibrationcontrol.event.handler.configuration.HandlerConfiguration
import com.talvevel.vibrationcontrol.event.handler.ringermode.RingerModes
import com.talvevel.vibrationcontrol.event.handler.subhandler.ContactSubHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.PrivateNumberSubHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandler
import com.talvevel.vibrationcontrol.event.handler.util.HasContactIds
import com.talvevel.vibrationcontrol.pattern.Pattern
import com.talvevel.vibrationcontrol.services.broadcastevents.LocalBroadcast
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.Option
import kotlin.jvm.JvmStatic

/**
 * The constructor is private, so within this file instances come only from load. The
 * ringtone-enabled flag is fixed at true, and no cooldown value is passed, because the call
 * configuration has neither key.
 */
class PhoneRingingEventHandler private constructor(
    context: Context,
    ringtone: Option<Uri>,
    pattern: Pattern,
    patternInCall: Option<Pattern>,
    patternScreenOn: Option<Pattern>,
    ringerModes: RingerModes,
    compatibilityMode: Boolean,
    compatibilityModeVibrateOnly: Boolean,
    subHandlers: List<SubHandler>
) : EventHandler<PhoneRingingEvent, SubHandler>(
    Event.Type.PhoneRinging,
    context.getString(R.string.activity_edit_handler_call_name),
    ringtone,
    true,
    pattern,
    patternInCall,
    patternScreenOn,
    ringerModes,
    compatibilityMode,
    compatibilityModeVibrateOnly,
    cooldown = Option.None(),
    subHandlers = subHandlers
), HasContactIds {

    /**
     * Delegates to HasContactIds.find over this handler's sub-handler list.
     */
    override fun contactIds(): Set<String> =
        HasContactIds.find(subHandlers)

    /**
     * find returns the first match, so the order that load sorted sets precedence when several
     * sub-handlers match one call. Contact rules get the Context from settings because matching
     * them needs it. Sub-handlers of any other type never match, and the result is null when
     * nothing matches.
     */
    override fun getSubHandler(settings: Settings, event: PhoneRingingEvent): SubHandler? =
        subHandlers.find { subHandler ->
            when (subHandler) {
                is PrivateNumberSubHandler -> subHandler.matches(event)
                is ContactSubHandler -> subHandler.matches(settings.context, event)
                else -> false
            }
        }

    // Calls may still come through when quiet hours allow them
    override fun active(settings: Settings, event: PhoneRingingEvent): Boolean =
        super.active(settings, event)
                || settings.getBoolean(R.string.setting_quiet_hours_allow_calls_enabled)

    /**
     * Unlike the WhatsApp configuration, this one has a do-not-disturb key but no
     * ringtone-enabled, cooldown, reminder or logging keys.
     */
    companion object : HandlerConfiguration<PhoneRingingEventHandler, SubHandler>(
        enabled = R.string.setting_call_enabled,
        pattern = R.string.setting_call_pattern,
        patternInCall = R.string.setting_call_pattern_in_call,
        patternScreenOn = R.string.setting_call_pattern_screen_on,
        ringtone = R.string.setting_call_ringtone,
        ringerModes = R.string.setting_call_ringer_modes,
        doNotDisturbModes = R.string.setting_call_dnd_modes,
        compatibilityMode = R.string.setting_call_compatibility_mode_enabled,
        compatibilityModeVibrateOnly = R.string.setting_call_compatibility_mode_vibrate_only_enabled,
        subHandlers = R.string.setting_call_contact_sub_handlers,
        changedEvent = LocalBroadcast.EVENT_HANDLER_UPDATED_RINGING
    ) {
        // The override makes the inherited method public, and @JvmStatic lets Java callers invoke
        // it on the class. The body only calls super.
        @JvmStatic
        public override fun removeInCallPattern(settings: Settings) {
            super.removeInCallPattern(settings)
        }

        // Same pattern as removeInCallPattern: it widens visibility, is static for Java, and the
        // body only calls super.
        @JvmStatic
        public override fun removeRingtone(settings: Settings) {
            super.removeRingtone(settings)
        }

        // Callers must treat null as "no call handler", which happens when the enabled setting is
        // off. sorted() relies on SubHandler's natural ordering, and that ordering decides which
        // rule getSubHandler tries first.
        override fun load(handlerEditor: EventHandlerEditor<SubHandler>): PhoneRingingEventHandler? =
            if (handlerEditor.enabled) {
                PhoneRingingEventHandler(
                    context = handlerEditor.settings.context,
                    ringtone = handlerEditor.ringtone,
                    pattern = handlerEditor.pattern,
                    patternInCall = handlerEditor.patternInCall,
                    patternScreenOn = handlerEditor.patternScreenOn,
                    ringerModes = handlerEditor.ringerModes,
                    compatibilityMode = handlerEditor.compatibilityMode,
                    compatibilityModeVibrateOnly = handlerEditor.compatibilityModeVibrateOnly,
                    subHandlers = handlerEditor.subHandlers.sorted()
                )
            } else {
                null
            }
    }
}
