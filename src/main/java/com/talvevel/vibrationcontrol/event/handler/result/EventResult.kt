/*
 * Describes what one fired event should do (ringtone, vibration pattern, cooldown, optional
 * reminder) and carries it out. The caller should call setLastActivation before doesNothing or
 * play, because the cooldown flag starts false and only that call sets it. play starts the
 * ringtone when the ringer mode allows it, reports the expected duration through a callback and
 * then vibrates. Equality looks only at the event type and sub-handler id.
 */
package com.talvevel.vibrationcontrol.event.handler.result

import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Vibrator

import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.handler.ringermode.RingerMode
import com.talvevel.vibrationcontrol.pattern.Pattern
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.CrashLogging
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.util.Option.None
import com.talvevel.vibrationcontrol.util.Option.Some
import com.talvevel.vibrationcontrol.util.mediaplayer.play
import kotlin.math.max

data class EventResult @JvmOverloads constructor(
        val type: Event.Type,
        val eventName: String,
        val handlerName: String,
        val ringtone: Option<Uri> = None(),
        val pattern: Pattern,
        val cooldown: Int = 0,
        val cooldownClearable: Boolean = false,
        val useCompatibilityMode: Boolean = false,
        val useCompatibilityModeOnlyInVibrateMode: Boolean = false,
        val isScreenOnPattern: Boolean = false,
        val isInCallPattern: Boolean = false,
        val packageName: Option<String> = None(),
        val subHandlerId: Option<String> = None(),
        val time: Long = System.currentTimeMillis(),
        val reminder: Option<Reminder> = None()) {

    /**
     * Built once from the constructor values; equals compares only this, and hashCode hashes the
     * same two fields.
     */
    val identifier = Identifier(type, subHandlerId)

    data class Identifier(
            val type: Event.Type,
            val subHandlerId: Option<String>
    )

    data class Reminder(
            val intervalMinutes: Int,
            val repeat: Int = 0,
            val repeated: Int = 0
    ) {
        // Converted to milliseconds, so 5 minutes becomes 300000.
        val interval = intervalMinutes * 60000L

        // True only after the reminder has fired at least once.
        val isReminder = repeated > 0

        companion object {
            @JvmStatic fun of(intervalMinutes: Int,
                              repeatMax: Int,
                              repeated: Int?,
                              isTest: Boolean): Option<Reminder> {
                // Test events and non-positive intervals get no reminder; a null repeat count
                // starts at 0.
                return if (isTest || intervalMinutes <= 0) None()
                else Some(Reminder(intervalMinutes, repeatMax, repeated ?: 0))
            }
        }
    }

    var isBlockedByCooldown = false
        private set

    // Blocked while the last activation is still within the cooldown period (seconds)
    fun setLastActivation(lastActivation: Option<Long>) {
        // Cooldown is in seconds; with cooldown 30 and a last activation at t, results stay
        // blocked until t + 30000 ms. With no recorded activation, the result is never blocked.
        isBlockedByCooldown = lastActivation.map { cooldown * 1000 + it > System.currentTimeMillis() }
                .getOrElse(false)
    }

    fun doesNothing() =
            (type == Event.Type.PhoneStoppedRinging
                    || (pattern.totalTime == 0L && ringtone.isEmpty() && !useCompatibilityMode))
                    || isBlockedByCooldown

    fun play(settings: Settings,
             vibrator: Vibrator,
             mediaPlayer: Option<MediaPlayer>,
             onResultTimeAvailable: (Long) -> Unit) {
        // A blocked result reports zero duration and does not vibrate.
        if (isBlockedByCooldown) {
            onResultTimeAvailable(0)
            return
        }

        if (ringtone.nonEmpty && mediaPlayer.nonEmpty) {
            if (RingerMode.canPlayRingtone(settings.context)) {
                CrashLogging.init(settings)
                mediaPlayer.get().play(settings, ringtone.get(), AudioManager.STREAM_NOTIFICATION) {
                    // Reports the longer of the pattern and the ringtone; a 800 ms pattern with a
                    // 1200 ms ringtone reports 1200, and a null ringtone length counts as 0.
                    onResultTimeAvailable(max(pattern.totalTime, it?.toLong() ?: 0))
                }
            } else onResultTimeAvailable(pattern.totalTime)
        } else onResultTimeAvailable(pattern.totalTime)

        // Runs on every unblocked path; -1 means the pattern plays once without repeating.
        vibrator.vibrate(pattern.completePattern, -1)
    }

    override fun equals(other: Any?) = other != null && other is EventResult &&
            other.identifier == this.identifier

    override fun hashCode() = type.hashCode() * 31 + subHandlerId.hashCode()
}
