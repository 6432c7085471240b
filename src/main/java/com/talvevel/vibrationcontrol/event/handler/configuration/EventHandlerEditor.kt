/*
 * Reads and writes one event handler's settings in Settings, using the keys held in a
 * HandlerConfiguration. Getters read their key with a fallback, and settings whose key the
 * configuration leaves null return fixed defaults. Setters go through change, which runs the
 * write, then sets enabled to true and sends the configuration's changed event as a local
 * broadcast. keepEnabled wraps writes so that enabled ends as it was, and delete clears the
 * sub-handlers before disabling the handler.
 */
package com.talvevel.vibrationcontrol.event.handler.configuration

import android.net.Uri

import com.talvevel.vibrationcontrol.event.handler.ringermode.DoNotDisturbMode
import com.talvevel.vibrationcontrol.event.handler.ringermode.RingerMode
import com.talvevel.vibrationcontrol.event.handler.ringermode.RingerModes
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandler
import com.talvevel.vibrationcontrol.pattern.Pattern
import com.talvevel.vibrationcontrol.services.broadcastevents.LocalBroadcast
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.Option

import java.util.ArrayList

class EventHandlerEditor<SH: SubHandler>(val settings: Settings, private val config: HandlerConfiguration<*, SH>) :
	RingtoneEditor,
	PatternEditor,
	ReminderEditor,
	CooldownEditor,
	RingerModeEditor,
	CompatibilityModeEditor,
	SubHandlersEditor<SH>,
	Deletable,
	LoggingEditor
{
	var enabled: Boolean
		get() = settings.getBoolean(config.enabled)
		set(value) {
			// Writing enabled directly skips change, so it stores the flag and broadcasts but
			// never forces the handler on.
			settings.setBoolean(config.enabled, value)
			LocalBroadcast(settings.context, config.changedEvent)
		}
	
	// getPersistable with a null default returns null when nothing is stored, so a handler counts
	// as new until its main pattern is saved.
	val isNew: Boolean get() = settings.getPersistable(config.pattern, null) == null
	
	fun <SSH : SH> subHandler(initialValue: SSH): SubHandlerEditor<SSH, SH> = SubHandlerEditor(this, initialValue)
	
	override var pattern: Pattern
		get() = settings.getPersistable(config.pattern, Pattern()) as Pattern
		set(value) {
			change {
				settings.setPersistable(config.pattern, value)
			}
		}
	
	override var patternInCall: Option<Pattern>
		get() = Option(settings.getPersistable(config.patternInCall) as Pattern?)
		set(value) {
			// An empty Option removes the key rather than storing null, so the getter reads it
			// back as an empty Option.
			if (value.isEmpty()) {
				change {
					settings.unset(config.patternInCall)
				}
			} else {
				change {
					settings.setPersistable(config.patternInCall, value.nullable)
				}
			}
		}
	
	override var patternScreenOn: Option<Pattern>
		get() = Option(settings.getPersistable(config.patternScreenOn) as Pattern?)
		set(value) {
			if (value.isEmpty()) {
				change {
					settings.unset(config.patternScreenOn)
				}
			} else {
				change {
					settings.setPersistable(config.patternScreenOn, value.nullable)
				}
			}
		}
	
	override var ringtone: Option<Uri>
		get() = Option(settings.getString(config.ringtone)).filter(String::isNotBlank).map(Uri::parse)
		set(value) = saveOption<Uri>(config.ringtone) { k, v ->
			settings.setString(k, v.toString())
		}(value)
	
	override var ringtoneEnabled: Boolean
		get() = config.ringtoneEnabled?.let { settings.getBoolean(it) } ?: true
		set(value) = change(config.ringtoneEnabled) { settings.setBoolean(it, value) }
	
	override var reminderIntervalMinutes: Int
		get() = config.reminderIntervalMinutes?.let { settings.getInt(it) } ?: 0
		set(value) = change(config.reminderIntervalMinutes) { settings.setInt(it, value) }
	
	override var reminderRepeatMax: Int
		get() = config.reminderRepeatMax?.let { settings.getInt(it) } ?: 0
		set(value) = change(config.reminderRepeatMax) { settings.setInt(it, value) }
	
	override var cooldown: Option<Int>
		get() = Option(config.cooldown?.let { settings.getInt(it, -1) }).filter { it >= 0 }
		set(value) = saveOption<Int>(config.cooldown) { k, v ->
			settings.setInt(k, v)
		}(value)
	
	override var cooldownResetOnClear: Boolean
		get() = config.cooldownResetOnClear?.let { settings.getBoolean(it) } ?: false
		set(value) = change(config.cooldownResetOnClear) { settings.setBoolean(it, value) }
	
	override var ringerModes: RingerModes
		get() {
			val ringerModes = settings.getString(config.ringerModes, RingerMode.DEFAULT_STRING)
			val dnd = config.doNotDisturbModes?.let {
				RingerModes(
					ringerModesString = ringerModes,
					doNotDisturbModesString = settings.getString(it, DoNotDisturbMode.DEFAULT_STRING)
				)
			}
			
			// Handlers without a do-not-disturb key get an empty DND set and skip the DND check.
			return dnd ?: RingerModes(
				ringerModesString = ringerModes,
				isNotificationBased = true
			)
		}
		set(value) = change {
			settings.setString(config.ringerModes, value.ringerModesString)
			// The do-not-disturb string is saved only when the configuration has a key for it.
			config.doNotDisturbModes?.let { settings.setString(it, value.doNotDisturbModesString) }
		}
	
	override var compatibilityMode: Boolean
		get() = settings.getBoolean(config.compatibilityMode)
		set(value) = change { settings.setBoolean(config.compatibilityMode, value) }
	
	override var compatibilityModeVibrateOnly: Boolean
		get() = settings.getBoolean(config.compatibilityModeVibrateOnly)
		set(value) = change { settings.setBoolean(config.compatibilityModeVibrateOnly, value) }
	
	override var subHandlers: ArrayList<SH>
		get() = config.subHandlers?.let { settings.getList<SH>(it) } ?: ArrayList()
		set(value) = change(config.subHandlers) { settings.setList(it, value) }
	
	override var logging: Boolean
		get() = config.logging?.let { settings.getBoolean(it) } ?: false
		set(value) = change(config.logging) { settings.setBoolean(it, value) }
	
	override fun delete() {
		// This assignment goes through change and turns enabled on, so the handler is disabled
		// only after it.
		subHandlers = ArrayList()
		enabled = false
	}
	
	// Writes that the app makes by itself (a refused permission, a migration) are no user's edit,
	// so they leave enabled as it was.
	inline fun keepEnabled(f: () -> Unit) {
		val wasEnabled = enabled
		f()
		// Restoring the value uses the enabled setter, so a changed event is broadcast even when
		// the flag was already at that value.
		enabled = wasEnabled
	}
	
	private fun change(f: () -> Unit) {
		f()
		// Every edit that reaches here turns the handler on.
		enabled = true
		LocalBroadcast(settings.context, config.changedEvent)
	}
	
	// Only applies the change when this configuration has a key for the setting
	private fun change(config: Int?, f: (Int) -> Unit) {
		// With a null key nothing is written, enabled is left alone and no event is sent.
		config?.let { change { f(it) } }
	}
	
	// Stores the option's value when present, otherwise removes the key
	private fun <T> saveOption(key: Int?, ifPresent: (Int, T) -> Unit): (Option<T>) -> Unit = { option ->
		if (option.nonEmpty) {
			change(key) { ifPresent(it, option.get()) }
		} else {
			change(key) { settings.unset(it) }
		}
	}
}
