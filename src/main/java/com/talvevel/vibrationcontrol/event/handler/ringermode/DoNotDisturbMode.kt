/*
 * Maps the platform's notification interruption filters to three app modes with display text. It
 * reads the current filter from NotificationManager and converts mode sets to and from
 * comma-separated id strings through EnumWithId. getCurrentMode chains getCurrentId and getById,
 * and yields null when the filter can't be read or matches no mode.
 */
package com.talvevel.vibrationcontrol.event.handler.ringermode

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.util.EnumWithId
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class DoNotDisturbMode constructor(override val id: Int, val text: Int) : EnumWithId {
    PRIORITY(NotificationManager.INTERRUPTION_FILTER_PRIORITY, R.string.ringer_dnd_mode_priority),
    ALARMS(NotificationManager.INTERRUPTION_FILTER_ALARMS, R.string.ringer_dnd_mode_alarms),
    SILENT(NotificationManager.INTERRUPTION_FILTER_NONE, R.string.ringer_dnd_mode_none);

    companion object {
        /**
         * No mode is selected by default.
         */
        @JvmField val DEFAULT: Set<DoNotDisturbMode> = hashSetOf()

        /**
         * Must stay below DEFAULT, because companion properties are initialised in declaration
         * order and DEFAULT would otherwise still be null here.
         */
        @JvmField val DEFAULT_STRING = toCommaSeparatedString(DEFAULT)

        fun getCurrentMode(context: Context): DoNotDisturbMode? {
            return getCurrentId(context)?.let { getById(it) }
        }

        /**
         * Walks values() by index as a tail-recursive loop; callers pass only id. For example, an
         * id equal to ALARMS's filter returns at i = 1, and an id matching no mode runs past the
         * last index and returns null.
         */
        tailrec fun getById(id: Int, i: Int = 0): DoNotDisturbMode? {
            return if (i < DoNotDisturbMode.values().size) {
                val dnd = DoNotDisturbMode.values()[i]

                if (id == dnd.id) {
                    dnd
                } else {
                    getById(id, i + 1)
                }
            } else {
                null
            }
        }

        fun getCurrentId(context: Context): Int? {
            // Below API 23 the filter isn't read at all, so the current mode is reported as
            // unknown (null).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val notificationManager: NotificationManager = context.getSystemService(NotificationManager::class.java)
                val id = notificationManager.currentInterruptionFilter

                // UNKNOWN is turned into null so it never reaches getById as a real id.
                return if (id != NotificationManager.INTERRUPTION_FILTER_UNKNOWN) {
                    id
                } else {
                    null
                }
            } else {
                return null
            }
        }

        /**
         * EnumWithId does the parsing, given DEFAULT as the fallback set and getById to resolve
         * each id.
         */
        @JvmStatic fun fromCommaSeparatedString(cs: String?): Set<DoNotDisturbMode> {
            return EnumWithId.fromCommaSeparatedString(cs, DEFAULT) { getById(it) }

        }

        @JvmStatic fun toCommaSeparatedString(modes: Set<DoNotDisturbMode>): String {
            return EnumWithId.toCommaSeparatedString(modes)
        }
    }
}
