/*
 * Edits one sub-handler's settings layered over its parent event handler's settings. Most getters
 * return the sub-handler's own value and fall back to handlerSettings when that value is null.
 * Each setter goes through updateData, which copies SubHandlerData, clears the new flag and hands
 * the result to save. save replaces the held subHandler and then persists it through
 * handlerSettings.saveSubHandler.
 */
package com.talvevel.vibrationcontrol.event.handler.configuration

import android.net.Uri

import com.talvevel.vibrationcontrol.event.handler.ringermode.RingerModes
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandlerData
import com.talvevel.vibrationcontrol.pattern.Pattern
import com.talvevel.vibrationcontrol.util.Option

/**
 * SSH is the concrete sub-handler type being edited, and it must be a subtype of the parent's SH.
 */
class SubHandlerEditor<SSH : SH, SH : SubHandler>(
    private val handlerSettings: EventHandlerEditor<SH>,
    private var subHandler: SSH
) : RingtoneEditor,
    PatternEditor,
    ReminderEditor,
    RingerModeEditor,
    CompatibilityModeEditor,
    CooldownEditor,
    Deletable {

    /**
     * This turns false once any setter has saved, because notNew clears the flag on every update.
     */
    val isNew: Boolean get() = subHandler.data.new

    // Pattern
    override var pattern: Pattern
        get() = subHandler.data.pattern
        set(pattern) {
            updateData {
                it.copy(pattern = pattern)
            }
        }

    /**
     * A null own value means inherited. Setting the current effective value is skipped: if the
     * parent has P and the own value is null, assigning P leaves the field inherited.
     */
    override var patternInCall: Option<Pattern>
        get() = Option(subHandler.data.patternInCall)
            .orElse(handlerSettings.patternInCall)
        set(patternInCall) = updateData(this.patternInCall, patternInCall) {
            // Assigning an empty Option stores null, so the field reads back as the parent's value
            // rather than as none.
            it.copy(patternInCall = patternInCall.nullable)
        }

    /**
     * This is true only when the field is not stored locally and the parent actually supplies a
     * pattern.
     */
    override fun patternInCallInherited() = subHandler.data.patternInCall == null && patternInCall.nonEmpty

    override var patternScreenOn: Option<Pattern>
        get() = Option(subHandler.data.patternScreenOn)
            .orElse(handlerSettings.patternScreenOn)
        set(patternScreenOn) = updateData(this.patternScreenOn, patternScreenOn) {
            it.copy(patternScreenOn = patternScreenOn.nullable)
        }

    override fun patternScreenOnInherited() = subHandler.data.patternScreenOn == null && patternScreenOn.nonEmpty

    // Ringtone
    override var ringtone: Option<Uri>
        get() = subHandler.data.ringtone?.uri ?: handlerSettings.ringtone
        set(ringtone) = updateData(this.ringtone, ringtone) {
            // Choosing a ringtone always re-enables it, even if it was disabled before.
            it.copy(ringtone = SubHandlerData.Ringtone(enabled = true, uriString = ringtone.nullable?.toString()))
        }

    /**
     * Unlike the pattern checks, this ignores whether the parent has a ringtone at all.
     */
    override fun ringtoneInherited(): Boolean = subHandler.data.ringtone == null

    override var ringtoneEnabled: Boolean
        get() = subHandler.data.ringtone?.enabled ?: handlerSettings.ringtoneEnabled
        set(value) = updateData(this.ringtoneEnabled, value) {
            // When there is no local ringtone, the parent's current URI is copied in, so the
            // sub-handler stops following later parent changes.
            it.copy(ringtone = SubHandlerData.Ringtone(
                value,
                it.ringtone?.uriString ?: handlerSettings.ringtone.nullable?.toString()
            ))
        }

    // Ringer modes
    override fun ringerModesInherited(): Boolean = subHandler.data.ringerModes == null

    override var ringerModes: RingerModes
        get() = subHandler.data.ringerModes ?: handlerSettings.ringerModes
        set(ringerModes) = updateData(this.ringerModes, ringerModes) {
            it.copy(ringerModes = ringerModes)
        }

    // Compatibility mode
    override var compatibilityMode: Boolean
        get() = subHandler.data.compatibilityMode ?: handlerSettings.compatibilityMode
        set(enabled) = updateData {
            it.copy(compatibilityMode = enabled)
        }

    override var compatibilityModeVibrateOnly: Boolean
        get() = subHandler.data.compatibilityModeVibrateOnly ?: handlerSettings.compatibilityModeVibrateOnly
        set(vibrateOnly) = updateData {
            it.copy(compatibilityModeVibrateOnly = vibrateOnly)
        }

    // Cooldown
    override fun cooldownInherited(): Boolean = subHandler.data.cooldown == null && handlerSettings.cooldown.nonEmpty

    override var cooldown: Option<Int>
        get() = Option(subHandler.data.cooldown).orElse(handlerSettings.cooldown)
        set(cooldown) = updateData(this.cooldown, cooldown) {
            it.copy(cooldown = cooldown.nullable)
        }

    /**
     * This setting has no parent fallback; it is always read from the sub-handler itself.
     */
    override var cooldownResetOnClear: Boolean
        get() = subHandler.data.cooldownResetOnClear
        set(value) = updateData {
            it.copy(cooldownResetOnClear = value)
        }

    // Reminder
    override fun reminderInherited(): Boolean = subHandler.data.reminder == null && handlerSettings.reminderIntervalMinutes != 0

    override var reminderIntervalMinutes: Int
        get() = subHandler.data.reminder?.intervalMinutes ?: handlerSettings.reminderIntervalMinutes
        set(minutes) = updateData(reminderIntervalMinutes, minutes) {
            // Setting one reminder field stores both fields. For example, with a parent interval
            // of 10 and a repeat of 3, setting repeatMax to 5 stores interval 10 and repeat 5.
            it.copy(reminder = SubHandlerData.Reminder(
                intervalMinutes = minutes,
                repeatMax = it.reminder?.repeatMax ?: handlerSettings.reminderRepeatMax
            ))
        }

    override var reminderRepeatMax: Int
        get() = subHandler.data.reminder?.repeatMax ?: handlerSettings.reminderRepeatMax
        set(max) = updateData(reminderRepeatMax, max) {
            it.copy(reminder = SubHandlerData.Reminder(
                intervalMinutes = it.reminder?.intervalMinutes ?: handlerSettings.reminderIntervalMinutes,
                repeatMax = max
            ))
        }

    // Utility functions
    fun <Field> getCustomField(f: (SSH) -> Field): Field {
        return f(subHandler)
    }

    /**
     * The field is replaced before persisting, so the getters immediately reflect what was saved.
     */
    fun save(updated: (SSH) -> SSH) {
        subHandler = updated(subHandler)
        handlerSettings.saveSubHandler(subHandler)
    }

    override fun delete() {
        handlerSettings.deleteSubHandler(subHandler)
    }

    private fun updateData(f: (SubHandlerData) -> SubHandlerData) {
        save { subHandler: SSH ->
            subHandler.updated(f(notNew(subHandler.data))) as SSH
        }
    }

    // Only saves when the value actually changes
    private fun <V> updateData(oldValue: V, newValue: V, f: (SubHandlerData) -> SubHandlerData) {
        if (oldValue != newValue) {
            updateData(f)
        }
    }

    /**
     * Data that is already not new is returned unchanged, which avoids an extra copy.
     */
    private fun notNew(data: SubHandlerData): SubHandlerData {
        return if (data.new) {
            data.copy(new = false)
        } else {
            data
        }
    }
}
