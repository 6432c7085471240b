/*
 * Migrates the legacy stored app and caller contact patterns into the event-handler editors. apply
 * turns each legacy app pattern into an AppSubHandler and stores the list on the apps editor.
 * extractApp then moves the WhatsApp entry, if there is one, out of that list and into the
 * WhatsApp handler's own settings. Legacy caller patterns become ContactSubHandlers on the
 * phone-ringing editor.
 */
package com.talvevel.vibrationcontrol.storage.evolutions

import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.Event.Type
import com.talvevel.vibrationcontrol.event.handler.AppsEventHandler
import com.talvevel.vibrationcontrol.event.handler.PhoneRingingEventHandler
import com.talvevel.vibrationcontrol.event.handler.WhatsAppEventHandler
import com.talvevel.vibrationcontrol.event.handler.configuration.EventHandlerEditor
import com.talvevel.vibrationcontrol.event.handler.ringermode.RingerModes
import com.talvevel.vibrationcontrol.event.handler.subhandler.AppSubHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.ContactSubHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandlerData
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandlerData.Reminder
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandlerData.Ringtone
import com.talvevel.vibrationcontrol.event.handler.subhandler.TransientContact
import com.talvevel.vibrationcontrol.notifications.NotificationSubHandler
import com.talvevel.vibrationcontrol.pattern.AppPattern
import com.talvevel.vibrationcontrol.pattern.ContactPattern
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.util.extensions.toArrayList

class Evolution500(val settings: Settings) : Evolution {

    override fun apply() {
        val apps = AppsEventHandler.editor(settings)
        // An absent setting yields the empty default, so apps.subHandlers is then replaced with an
        // empty list.
        val legacyAppPatterns = settings.getList(R.string.setting_legacy_500_app_patterns, ArrayList<AppPattern>())
        apps.subHandlers = legacyAppPatterns.map {
            // Fields are copied one by one. A stored cooldown of 0 counts as unset and becomes
            // Type.App.minimumCooldownSeconds, while any other value is narrowed from Long to Int,
            // e.g. 30L becomes 30. Ringer modes are always marked notification based.
            AppSubHandler(
                    packageName = it.id,
                    title = it.appName,
                    data = SubHandlerData(
                            pattern = it.pattern,
                            patternInCall = it.patternInCall.nullable,
                            patternScreenOn = it.patternScreenOn.nullable,
                            ringtone = Ringtone(it.ringtoneEnabled, it.ringtone.nullable?.toString()),
                            cooldown = if (it.cooldown == 0L) Type.App.minimumCooldownSeconds else it.cooldown.toInt(),
                            reminder = Reminder(it.reminderIntervalMinutes, it.reminderRepeatMax),
                            ringerModes = RingerModes(it.ringerModes, isNotificationBased = true),
                            compatibilityMode = it.compatibilityMode
                    )
            )
        }.toArrayList()
        // This must run after apps.subHandlers is assigned, because extractApp searches that list
        // for the WhatsApp entry and deletes it once it is copied.
        extractApp(Type.WhatsApp, WhatsAppEventHandler.editor(settings), apps)
        val callers = settings.getList<ContactPattern>(R.string.setting_legacy_500_call_contact_patterns)
        val callerSubHandlers = callers.map { contactPatternToContactSubHandler(Type.PhoneRinging, it) }
        // The phone-ringing subhandlers are replaced only when at least one legacy caller pattern
        // exists, so existing entries are kept when there are none.
        if (callerSubHandlers.any()) {
            PhoneRingingEventHandler.editor(settings).subHandlers = callerSubHandlers.toArrayList()
        }
    }

    /**
     * onLoad is called with the context before cp.contact is read. The resulting subhandler
     * carries only the pattern, and the other SubHandlerData fields keep their defaults.
     */
    private fun contactPatternToContactSubHandler(type: Type, cp: ContactPattern): ContactSubHandler {
        cp.onLoad(settings.context)
        return ContactSubHandler(
                type, TransientContact(cp.contact.id, settings, cp.contact.name, cp.contact.numbers),
                data = SubHandlerData(cp.pattern)
        )
    }

    /**
     * Takes the first app subhandler whose package name equals the package of type's integration,
     * and the !! throws if the integration is null. On a match, the editor is enabled, the app's
     * settings are copied onto it, and the entry is removed from apps. Missing optional values
     * fall back to false, 0 or the type's default ringer modes. Without a match nothing changes.
     */
    private fun extractApp(type: Type, editor: EventHandlerEditor<NotificationSubHandler>, apps: EventHandlerEditor<AppSubHandler>) {
        val app = apps.subHandlers.firstOrNull { it.packageName == type.integration!!.packageName }

        if (app != null) {
            editor.enabled = true
            editor.pattern = app.pattern
            editor.patternInCall = Option(app.data.patternInCall)
            editor.patternScreenOn = Option(app.data.patternScreenOn)
            editor.ringtone = Option(app.data.ringtone?.uri?.nullable)
            editor.ringtoneEnabled = app.data.ringtone?.enabled ?: false
            editor.ringerModes = app.data.ringerModes ?: RingerModes.defaultRingerModes(type)
            editor.compatibilityMode = app.data.compatibilityMode ?: false
            editor.cooldown = Option(app.data.cooldown)
            editor.reminderIntervalMinutes = app.data.reminder?.intervalMinutes ?: 0
            editor.reminderRepeatMax = app.data.reminder?.repeatMax ?: 0
            apps.deleteSubHandler(app)
        }
    }
}
