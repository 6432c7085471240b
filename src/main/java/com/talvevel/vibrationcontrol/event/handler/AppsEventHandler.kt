/*
 * Builds the handler for app notifications, with one sub-handler per app package kept in a map
 * keyed by package name. An incoming AppNotificationEvent is routed to the sub-handler for its
 * package, and that sub-handler's log is called with the event. The companion supplies the
 * settings keys, builds the handler from an editor's sub-handlers, and saves changes to single
 * sub-handlers through that editor.
 */
package com.talvevel.vibrationcontrol.event.handler

import android.content.Context
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.AppNotificationEvent
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.handler.configuration.EventHandlerEditor
import com.talvevel.vibrationcontrol.event.handler.configuration.HandlerConfiguration
import com.talvevel.vibrationcontrol.event.handler.ringermode.RingerModes
import com.talvevel.vibrationcontrol.event.handler.subhandler.AppSubHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandler
import com.talvevel.vibrationcontrol.pattern.Pattern
import com.talvevel.vibrationcontrol.services.broadcastevents.LocalBroadcast
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.Option

class AppsEventHandler private constructor(
    context: Context,
    appSubHandlers: List<AppSubHandler>,
) : EventHandler<AppNotificationEvent, AppSubHandler>(
    Event.Type.App,
    context.getString(R.string.activity_edit_handler_app_title),
    ringtone = Option.None(),
    ringtoneEnabled = false,
    pattern = Pattern(),
    patternInCall = Option.None(),
    patternScreenOn = Option.None(),
    RingerModes.defaultRingerModes(Event.Type.App),
    compatibilityMode = false,
    subHandlers = appSubHandlers) {

    /**
     * Built by associate, so if two sub-handlers share a package name, only the later one in the
     * list is kept.
     */
    private val apps: Map<String, AppSubHandler> = appSubHandlers.associate { it.packageName to it }

    /**
     * Returns null when no sub-handler matches the event's package, and log is only called when
     * one matches.
     */
    override fun getSubHandler(settings: Settings, event: AppNotificationEvent): SubHandler? =
        apps[event.packageName]?.also { subHandler ->
            subHandler.log(event)
        }

    companion object : HandlerConfiguration<AppsEventHandler, AppSubHandler>(
        R.string.setting_apps_enabled,
        R.string.setting_apps_pattern,
        R.string.setting_apps_pattern_in_call,
        R.string.setting_apps_pattern_screen_on,
        R.string.setting_apps_ringtone,
        R.string.setting_apps_ringtone_enabled,
        R.string.setting_apps_ringer_modes,
        compatibilityMode = R.string.setting_apps_compatibility_mode_enabled,
        compatibilityModeVibrateOnly = R.string.setting_apps_compatibility_mode_vibrate_only_enabled,
        cooldown = R.string.setting_apps_cooldown,
        subHandlers = R.string.setting_apps_sub_handlers,
        changedEvent = LocalBroadcast.EVENT_HANDLER_UPDATED_APP,
    ) {
        /**
         * Reports the handler as enabled without reading any setting.
         */
        override fun enabled(settings: Settings): Boolean = true

        override fun load(handlerEditor: EventHandlerEditor<AppSubHandler>): AppsEventHandler? {
            // The sub-handlers are sorted by their natural order before being passed to the base
            // class, so the base class gets them in that order.
            return AppsEventHandler(handlerEditor.settings.context, handlerEditor.subHandlers.sorted())
        }

        @JvmStatic override fun removeInCallPattern(settings: Settings): Unit =
            super.removeInCallPattern(settings)

        @JvmStatic override fun removeRingtone(settings: Settings): Unit =
            super.removeRingtone(settings)

        @JvmStatic fun enableRingtone(settings: Settings, subHandler: AppSubHandler): Unit {
            // Sets the flag through the property setter of the editor that subEditor returns for
            // this sub-handler.
            subEditor(settings, subHandler).ringtoneEnabled = true }

        fun toggleLogging(settings: Settings, subHandler: AppSubHandler): AppSubHandler =
            editor(settings).saveSubHandler(subHandler.copy(logging = !subHandler.logging))

        fun disableLogging(settings: Settings, subHandler: AppSubHandler): AppSubHandler =
            editor(settings).saveSubHandler(subHandler.copy(logging = false))
    }
}
