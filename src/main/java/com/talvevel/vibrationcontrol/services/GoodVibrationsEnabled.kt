/*
 * Reads and writes the on/off setting, which defaults to on, and remembers when enabled() last
 * changed it.
 */
package com.talvevel.vibrationcontrol.services

import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.storage.Settings

import kotlin.jvm.JvmStatic

object GoodVibrationsEnabled {
    /**
     * In-memory time in milliseconds of the last enabled() call; stays 0 until one happens in this
     * process.
     */
    private var enabledUpdated: Long = 0
    val lastUpdated: Long get() = enabledUpdated

    @JvmStatic
    fun isEnabled(settings: Settings): Boolean {
        return settings.getBoolean(R.string.setting_enabled, true)
    }

    fun enable(settings: Settings) = enabled(settings, true)

    fun disable(settings: Settings) = enabled(settings, false)

    fun enabled(settings: Settings, enabled: Boolean) {
        settings.setBoolean(R.string.setting_enabled, enabled)
        enabledUpdated = System.currentTimeMillis()
    }
}
