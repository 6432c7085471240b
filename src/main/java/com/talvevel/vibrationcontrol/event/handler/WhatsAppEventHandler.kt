/*
 * Handles notification events from WhatsApp. The companion holds the settings keys and the app's
 * package name, and load builds a handler from those settings only when it is enabled. At event
 * time, active requires a new message (or a test event) before running the base checks.
 * getSubHandler then picks the first matching notification sub-handler, and handleEvent can log
 * the event before delegating to the base class. The icon comes from the installed app through
 * AppIcon, with a fallback supplier.
 */
package com.talvevel.vibrationcontrol.event.handler

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.AppNotificationEvent
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.handler.configuration.AppConfiguration
import com.talvevel.vibrationcontrol.event.handler.configuration.EventHandlerEditor
import com.talvevel.vibrationcontrol.event.handler.configuration.HandlerConfiguration
import com.talvevel.vibrationcontrol.event.handler.result.EventResult
import com.talvevel.vibrationcontrol.event.handler.ringermode.RingerModes
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandler
import com.talvevel.vibrationcontrol.event.handler.util.HasContactIds
import com.talvevel.vibrationcontrol.event.handler.util.HasPackageName
import com.talvevel.vibrationcontrol.notifications.NotificationSubHandler
import com.talvevel.vibrationcontrol.notifications.com.whatsapp.WhatsAppParser
import com.talvevel.vibrationcontrol.pattern.Pattern
import com.talvevel.vibrationcontrol.services.broadcastevents.LocalBroadcast
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.FileLogger
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.util.icons.AppIcon
import kotlin.jvm.JvmStatic

/**
 * Unlike the call handler, this one passes its ringtone-enabled flag, cooldown, cooldown reset,
 * reminder interval and repeat limit through from settings. logging overrides an inherited
 * property and controls handleEvent.
 */
class WhatsAppEventHandler private constructor(
    context: Context,
    ringtone: Option<Uri>,
    ringtoneEnabled: Boolean,
    pattern: Pattern,
    patternInCall: Option<Pattern>,
    patternScreenOn: Option<Pattern>,
    ringerModes: RingerModes,
    compatibilityMode: Boolean,
    compatibilityModeVibrateOnly: Boolean,
    cooldown: Option<Int>,
    cooldownResetOnClear: Boolean,
    subHandlers: List<NotificationSubHandler>,
    reminderIntervalMinutes: Int,
    reminderRepeatMax: Int,
    override val logging: Boolean
) : EventHandler<AppNotificationEvent, NotificationSubHandler>(
    Event.Type.WhatsApp,
    context.getString(R.string.activity_edit_handler_whatsapp_title),
    ringtone,
    ringtoneEnabled,
    pattern,
    patternInCall,
    patternScreenOn,
    ringerModes,
    compatibilityMode,
    compatibilityModeVibrateOnly,
    cooldown = cooldown,
    cooldownResetOnClear = cooldownResetOnClear,
    subHandlers = subHandlers,
    reminderIntervalMinutes = reminderIntervalMinutes,
    reminderRepeatMax = reminderRepeatMax
), HasContactIds, FileLogger, HasPackageName {

    /**
     * Copies the companion's value, so HasPackageName callers and AppConfiguration callers see the
     * same package name.
     */
    override val packageName: String = Companion.packageName

    /**
     * Delegates to HasContactIds.find over the notification sub-handlers.
     */
    override fun contactIds(): Set<String> =
        HasContactIds.find(subHandlers)

    /**
     * Each sub-handler matches on the event alone. The first match in load's sorted order wins,
     * and the result is null when none matches.
     */
    override fun getSubHandler(settings: Settings, event: AppNotificationEvent): SubHandler? =
        subHandlers.find { subHandler -> subHandler.matches(event) }

    /**
     * Delegates to the companion so instances and configuration screens share one icon source.
     */
    override fun getIcon(context: Context): Drawable =
        icon(context)

    /**
     * The && short-circuits, so super.active runs only for events that carry a new message or are
     * tests. For example, a notification update with no new message returns false without any base
     * check.
     */
    override fun active(settings: Settings, event: AppNotificationEvent): Boolean =
        (WhatsAppParser.hasNewMessage(event) || event.isTest()) && super.active(settings, event)

    /**
     * When logging is on, the event is logged before the base class decides anything, even if
     * handling then yields no result.
     */
    override fun handleEvent(settings: Settings, event: AppNotificationEvent): Option<EventResult> {
        if (logging) {
            log(event)
        }
        return super.handleEvent(settings, event)
    }

    /**
     * Unlike the call configuration, this one has keys for ringtone-enabled, cooldown and reset on
     * clear, reminders, sub-handlers and logging, but none for do-not-disturb modes.
     */
    companion object : HandlerConfiguration<WhatsAppEventHandler, NotificationSubHandler>(
        enabled = R.string.setting_whatsapp_enabled,
        pattern = R.string.setting_whatsapp_pattern,
        patternInCall = R.string.setting_whatsapp_pattern_in_call,
        patternScreenOn = R.string.setting_whatsapp_pattern_screen_on,
        ringtone = R.string.setting_whatsapp_ringtone,
        ringtoneEnabled = R.string.setting_whatsapp_ringtone_enabled,
        ringerModes = R.string.setting_whatsapp_ringer_modes,
        compatibilityMode = R.string.setting_whatsapp_compatibility_mode_enabled,
        compatibilityModeVibrateOnly = R.string.setting_whatsapp_compatibility_mode_vibrate_only_enabled,
        cooldown = R.string.setting_whatsapp_cooldown,
        cooldownResetOnClear = R.string.setting_whatsapp_cooldown_reset_on_clear,
        reminderIntervalMinutes = R.string.setting_whatsapp_reminder_interval,
        reminderRepeatMax = R.string.setting_whatsapp_reminder_max,
        subHandlers = R.string.setting_whatsapp_sub_handlers,
        logging = R.string.setting_whatsapp_logging,
        changedEvent = LocalBroadcast.EVENT_HANDLER_UPDATED_WHATSAPP
    ), AppConfiguration {
        /**
         * This requires the WhatsApp type to have an integration, otherwise !! throws when the
         * companion is first initialized.
         */
        override val packageName: String = Event.Type.WhatsApp.integration!!.packageName

        @JvmStatic
        public override fun removeInCallPattern(settings: Settings) {
            super.removeInCallPattern(settings)
        }

        /**
         * Same as removeInCallPattern: it is public and static for Java, and the body only calls
         * super.
         */
        @JvmStatic
        public override fun removeRingtone(settings: Settings) {
            super.removeRingtone(settings)
        }

        /**
         * Returns null when WhatsApp handling is disabled. The sub-handlers are sorted by their
         * natural order so that getSubHandler checks them in a fixed precedence.
         */
        override fun load(handlerEditor: EventHandlerEditor<NotificationSubHandler>): WhatsAppEventHandler? =
            if (handlerEditor.enabled) {
                WhatsAppEventHandler(
                    context = handlerEditor.settings.context,
                    ringtone = handlerEditor.ringtone,
                    ringtoneEnabled = handlerEditor.ringtoneEnabled,
                    pattern = handlerEditor.pattern,
                    patternInCall = handlerEditor.patternInCall,
                    patternScreenOn = handlerEditor.patternScreenOn,
                    ringerModes = handlerEditor.ringerModes,
                    compatibilityMode = handlerEditor.compatibilityMode,
                    compatibilityModeVibrateOnly = handlerEditor.compatibilityModeVibrateOnly,
                    cooldown = handlerEditor.cooldown,
                    cooldownResetOnClear = handlerEditor.cooldownResetOnClear,
                    reminderIntervalMinutes = handlerEditor.reminderIntervalMinutes,
                    reminderRepeatMax = handlerEditor.reminderRepeatMax,
                    subHandlers = handlerEditor.subHandlers.sorted(),
                    logging = handlerEditor.logging
                )
            } else {
                null
            }

        /**
         * AppIcon is given the package manager and the WhatsApp package name. The lambda supplies
         * the type's built-in icon, and AppIcon decides when to call it.
         */
        fun icon(context: Context): Drawable = AppIcon(context.packageManager, packageName) {
            Event.Type.WhatsApp.getIcon(context)
        }
    }
}
