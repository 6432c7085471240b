/*
 * Maps AudioManager's three ringer modes to app modes with display text. It converts mode sets to
 * and from comma-separated id strings through EnumWithId. The current mode is
 * AudioManager.ringerMode resolved by getById, and canPlayRingtone builds on that to report
 * whether the ringer is in normal mode.
 */
package com.talvevel.vibrationcontrol.event.handler.ringermode

import android.content.Context
import android.media.AudioManager
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.util.EnumWithId
import com.talvevel.vibrationcontrol.util.VersionHelper
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class RingerMode constructor(override val id: Int, val text: Int) : EnumWithId {
    SoundVibrate(AudioManager.RINGER_MODE_NORMAL, R.string.ringer_mode_sound_vibrate),
    Vibrate(AudioManager.RINGER_MODE_VIBRATE, R.string.ringer_mode_vibrate),
    /**
     * Silent's label is chosen once, when the enum initialises, by checking the VersionHelper
     * flags in order, so the first true flag wins.
     */
    Silent(AudioManager.RINGER_MODE_SILENT, when {
        VersionHelper.hasNotificationFiltering -> R.string.ringer_mode_dnd
        VersionHelper.mightNotHaveSilentMode -> R.string.ringer_mode_silent_or_dnd
        else -> R.string.ringer_mode_silent
    });

    companion object {
        /**
         * Sound and vibrate modes are selected by default; silent is not.
         */
        @JvmField val DEFAULT = setOf(SoundVibrate, Vibrate)

        @JvmField val DEFAULT_STRING = toCommaSeparatedString(DEFAULT)

        fun getCurrentMode(context: Context): RingerMode? {
            return getById(getCurrentId(context))
        }

        @JvmStatic fun getById(id: Int): RingerMode? {
            for (rm in RingerMode.values()) {
                if (id == rm.id) {
                    return rm
                }
            }

            return null
        }

        fun getCurrentId(context: Context): Int {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            return audioManager.ringerMode
        }

        @JvmStatic fun fromCommaSeparatedString(cs: String?): Set<RingerMode> {
            return EnumWithId.fromCommaSeparatedString(cs, DEFAULT) { getById(it) }
        }

        @JvmStatic fun toCommaSeparatedString(modes: Set<RingerMode>): String {
            return EnumWithId.toCommaSeparatedString(modes)
        }

        fun canPlayRingtone(context: Context): Boolean {
            // A null current mode (an unrecognised ringer value) counts as unable to play.
            return getCurrentMode(context) == SoundVibrate
        }
    }
}
