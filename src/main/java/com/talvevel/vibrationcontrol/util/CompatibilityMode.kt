/*
 * Decides from an event result and the current ringer mode whether to take over alerting, and if
 * so silences the phone and switches off vibration, then puts both back afterwards. ifRequired is
 * the only gate: it gives Some only when the result asks for compatibility mode, the event is not
 * PhoneStoppedRinging, and the ringer is in vibrate mode, or in normal mode if the result does not
 * limit it to vibrate mode. Callers must call start before stop on the same instance, because
 * start records the ringer mode and vibrate setting that stop restores.
 */
package com.talvevel.vibrationcontrol.util

import android.content.Context.AUDIO_SERVICE
import android.media.AudioManager

import com.talvevel.vibrationcontrol.event.Event.Type
import com.talvevel.vibrationcontrol.event.handler.result.EventResult
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.Option.None
import com.talvevel.vibrationcontrol.util.Option.Some

data class CompatibilityMode(val settings: Settings,
                             val audioManager: AudioManager,
                             val type: Type) {
    companion object {
        @JvmStatic
        fun ifRequired(settings: Settings, result: EventResult): Option<CompatibilityMode> =
            if (!result.useCompatibilityMode) {
                None()
            } else if (result.type == Type.PhoneStoppedRinging) {
                None()
            } else {
                val audioManager = settings.context.getSystemService(AUDIO_SERVICE) as AudioManager
                // Only vibrate and normal can yield Some; silent or any other ringer mode falls to
                // the else branch and yields None.
                when (audioManager.ringerMode) {
                    AudioManager.RINGER_MODE_VIBRATE -> Some(CompatibilityMode(settings, audioManager, result.type))
                    AudioManager.RINGER_MODE_NORMAL -> if (!result.useCompatibilityModeOnlyInVibrateMode) {
                        Some(CompatibilityMode(settings, audioManager, result.type))
                    } else {
                        None()
                    }
                    else -> None()
                }
            }

        const val minimumDuration = 3000
    }

    /**
     * Stays null until start reads it, and stop skips restoring the vibrate setting while it is
     * null.
     */
    private var previousVibrateSetting: Int? = null
    /**
     * Defaults to vibrate, so if stop runs when start never ran or failed before reading the mode,
     * stop sets the ringer to vibrate.
     */
    private var previousRingerMode = AudioManager.RINGER_MODE_VIBRATE

    fun start() {
        try {
            previousRingerMode = audioManager.ringerMode
            audioManager.ringerMode = AudioManager.RINGER_MODE_SILENT

            // A ringing call switches off the ringer vibrate setting and every other type switches
            // off the notification one; stop branches on the same type, so it restores the setting
            // that was changed here.
            if (type == Type.PhoneRinging) {
                previousVibrateSetting = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER)
                audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF)
            } else {
                 previousVibrateSetting = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION)
                 audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF)
            }
        } catch (t: Throwable) {
            // A failure is logged and swallowed, and whatever was saved before the throw is what
            // stop later restores.
            CrashLogging(settings, "Compatibility mode start", t)
        }
    }

    fun stop() {
        // Unlike start, stop catches nothing, so an exception from AudioManager here reaches the
        // caller.
        audioManager.ringerMode = previousRingerMode

        if (type == Type.PhoneRinging) {
            val previousVibrateSetting = this.previousVibrateSetting
            if (previousVibrateSetting != null) {
                audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, previousVibrateSetting)
            }
        } else {
            val previousVibrateSetting = this.previousVibrateSetting
            if (previousVibrateSetting != null) {
                audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, previousVibrateSetting)
            }
        }
    }
}
