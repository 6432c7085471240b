/*
 * Rewrites the stored ringer-mode settings of the apps, WhatsApp and phone-ringing handlers, both
 * on the handler itself and on every subhandler, through RingerModes.clearDnd. Apps and WhatsApp
 * are forced to notification-based modes, while phone ringing keeps each value's own flag.
 */
package com.talvevel.vibrationcontrol.storage.evolutions

import com.talvevel.vibrationcontrol.event.handler.AppsEventHandler
import com.talvevel.vibrationcontrol.event.handler.PhoneRingingEventHandler
import com.talvevel.vibrationcontrol.event.handler.WhatsAppEventHandler
import com.talvevel.vibrationcontrol.event.handler.configuration.EventHandlerEditor
import com.talvevel.vibrationcontrol.event.handler.ringermode.RingerMode
import com.talvevel.vibrationcontrol.event.handler.ringermode.RingerModes
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandler
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.extensions.toArrayList

class Evolution516(val settings: Settings) : Evolution {

    override fun apply() {
        val apps = AppsEventHandler.editor(settings)
        apps.clearDnd(notificationBased = true)
        val whatsApp = WhatsAppEventHandler.editor(settings)
        whatsApp.clearDnd(notificationBased = true)
        val call = PhoneRingingEventHandler.editor(settings)
        call.clearDnd()
    }

    /**
     * Inside keepEnabled, it rewrites the handler-level ringer modes and replaces every subhandler
     * with an updated copy.
     */
    private inline fun <reified SH : SubHandler> EventHandlerEditor<SH>.clearDnd(notificationBased: Boolean = false) = keepEnabled {
        ringerModes = ringerModes.clearDnd(notificationBased)
        subHandlers = subHandlers.map { it.clearDnd(notificationBased) }.toArrayList()
    }

    /**
     * A subhandler whose ringer modes are null keeps null. The cast back to SH relies on updated
     * returning the same subtype.
     */
    private inline fun <reified SH : SubHandler> SH.clearDnd(notificationBased: Boolean = false) = updated(
            updatedData = data.copy(ringerModes = data.ringerModes?.clearDnd(notificationBased))
    ) as SH

    /**
     * If notification based is requested or already set, the value is rebuilt from
     * ringerModesString and marked notification based. Otherwise it is rebuilt with its own flag
     * when Silent is absent, and returned unchanged when Silent is present.
     */
    private fun RingerModes.clearDnd(notificationBased: Boolean = false) = when {
        notificationBased || isNotificationBased -> RingerModes(ringerModesString, isNotificationBased = true)
        !ringerModes.contains(RingerMode.Silent) -> RingerModes(ringerModesString, isNotificationBased = isNotificationBased)
        else -> this
    }
}
