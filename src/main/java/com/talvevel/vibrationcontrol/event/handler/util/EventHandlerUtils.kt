/*
 * Answers questions about the device's current state for event handlers: which app packages are
 * watched, whether a call is active, whether the screen is on, whether the battery is charging,
 * and whether the clock is inside the configured quiet hours. Each check reads Settings or a
 * system service at call time and keeps no state between calls. The quiet-hours check only looks
 * at charging when the charging-only setting is on.
 */
package com.talvevel.vibrationcontrol.event.handler.util

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager

import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.AppsEventHandler
import com.talvevel.vibrationcontrol.event.handler.WhatsAppEventHandler
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.util.VersionHelper

import java.util.Calendar

import kotlin.jvm.JvmStatic

object EventHandlerUtils {
    /**
     * The package names come from the apps editor's sub-handlers plus the WhatsApp handler's
     * package, and the set union drops duplicates.
     */
    fun packages(settings: Settings): Set<String> = AppsEventHandler.editor(settings).subHandlers.map { it.packageName }.toSet() + WhatsAppEventHandler.packageName

    @JvmStatic
    fun isInCall(settings: Settings): Boolean {
        return settings.getBoolean(R.string.setting_phone_in_call)
    }

    @JvmStatic
    fun isScreenOn(settings: Settings): Boolean {
        return if (VersionHelper.isDisplayStateAccessPossible) {
            isScreenOn20(settings.context)
        } else {
            isScreenOn18(settings.context)
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private fun isScreenOn20(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isInteractive
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private fun isScreenOn18(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isScreenOn
    }

    /**
     * Sets one calendar field in place and returns the same instance, so the setters can be
     * chained.
     */
    private fun Calendar.with(field: Int, value: Int): Calendar = apply { set(field, value) }

    @JvmStatic
    fun isInQuietTime(settings: Settings): Boolean {
        val quietHoursEnabled = settings.getBoolean(R.string.setting_quiet_hours_enabled)
        if (!quietHoursEnabled) {
            return false
        }

        val chargingOnly = settings.getBoolean(R.string.setting_quiet_hours_charging_only_enabled)
        if (chargingOnly && !isCharging(settings.context)) {
            return false
        }

        // Both bounds are today's date at the configured hour and minute, with seconds and
        // milliseconds cleared.
        val startTime = Calendar.getInstance()
                .with(Calendar.HOUR_OF_DAY, settings.getInt(R.string.setting_quiet_hours_start_hour))
                .with(Calendar.MINUTE, settings.getInt(R.string.setting_quiet_hours_start_minute))
                .with(Calendar.SECOND, 0)
                .with(Calendar.MILLISECOND, 0)
        val endTime = Calendar.getInstance()
                .with(Calendar.HOUR_OF_DAY, settings.getInt(R.string.setting_quiet_hours_end_hour))
                .with(Calendar.MINUTE, settings.getInt(R.string.setting_quiet_hours_end_minute))
                .with(Calendar.SECOND, 0)
                .with(Calendar.MILLISECOND, 0)

        val now = Calendar.getInstance()
        // A start after the end means the quiet hours span midnight
        return if (startTime.after(endTime)) {
            // Example: with start 22:00 and end 07:00, a time of 23:30 is not before the start and
            // 06:00 is not after the end, so either time counts.
            !now.before(startTime) || !now.after(endTime)
        } else {
            // Both bounds are inclusive, so equal start and end match only at that exact instant.
            !now.before(startTime) && !now.after(endTime)
        }
    }


    @JvmStatic
    fun isCharging(context: Context): Boolean {
        // Registering a null receiver returns the sticky battery-changed intent, or null if there
        // is none, and null gives false.
        return Option(context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)))
                .map { batteryStatus ->
                    val status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
                }
                .getOrElse(false)
    }
}
