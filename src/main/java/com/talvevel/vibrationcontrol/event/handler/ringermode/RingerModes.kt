/*
 * Holds a serializable selection of ringer and Do Not Disturb modes as comma-separated strings,
 * and parses them into enum sets on every property read. The validity checks compare the device's
 * current modes against those sets. The companion builds instances from enum sets or from
 * per-event-type defaults.
 */
package com.talvevel.vibrationcontrol.event.handler.ringermode

import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.storage.Settings
import java.io.Serializable
import kotlin.jvm.JvmStatic

data class RingerModes (val ringerModesString: String,
        val doNotDisturbModesString: String = "",
        val isNotificationBased: Boolean = false) : Serializable {
    val ringerModes: Set<RingerMode>
        get() = RingerMode.fromCommaSeparatedString(ringerModesString)

    val doNotDisturbModes: Set<DoNotDisturbMode>
        get() = DoNotDisturbMode.fromCommaSeparatedString(doNotDisturbModesString)



    fun isValidRingerMode(settings: Settings): Boolean {
        val currentMode = RingerMode.getCurrentMode(settings.context)

        // A current mode that can't be read or matched counts as valid, so the check passes rather
        // than blocks.
        return currentMode?.let { ringerModes.contains(it) } ?: true
    }

    fun isValidDoNotDisturbMode(settings: Settings): Boolean {
        // Notification-based selections skip the DND check entirely and always pass.
        if (!isNotificationBased) {
            val currentMode = DoNotDisturbMode.getCurrentMode(settings.context)

            return currentMode?.let { doNotDisturbModes.contains(it) } ?: true
        } else {
            return true
        }
    }

    override fun toString(): String {
        return "RingerModes(ringerModes=${ringerModes.joinToString(", ")}, doNotDisturbModes" +
                "=${doNotDisturbModes.joinToString(", ")}, " +
                "notificationBased=$isNotificationBased)"
    }

    companion object {
        private const val serialVersionUID = -6996859180595464754L

        /**
         * Lets callers write RingerModes(ringerSet, dndSet) with enum sets, encoding them into the
         * strings the primary constructor stores.
         */
        @JvmStatic operator fun invoke(ringerModes: Set<RingerMode>,
                                doNotDisturbModes: Set<DoNotDisturbMode>,
                                isNotificationBased: Boolean = false): RingerModes {
            return RingerModes(RingerMode.toCommaSeparatedString(ringerModes), DoNotDisturbMode.toCommaSeparatedString(doNotDisturbModes), isNotificationBased)
        }

        @JvmStatic fun defaultRingerModes(type: Event.Type): RingerModes {
            // Notification-based types leave the DND string at its constructor default, which
            // isValidDoNotDisturbMode never reads for them.
            return if (type.notificationBased) {
                RingerModes(RingerMode.DEFAULT_STRING, isNotificationBased = true)
            } else {
                RingerModes(RingerMode.DEFAULT_STRING, DoNotDisturbMode.DEFAULT_STRING)
            }
        }
    }
}
