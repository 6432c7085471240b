package com.talvevel.vibrationcontrol.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.talvevel.vibrationcontrol.R

object IgnoreBatteryOptimization {

    /**
     * Asks Android to exempt this app from battery optimisation, or says that it already is.
     */
    fun requestOrDisplay(activity: Activity) {
        if (isIgnoring(activity)) {
            Toast.show(activity, R.string.activity_advanced_settings_ignore_battery_optimization_active)
        } else {
            activity.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.packageName)))
        }
    }

    /**
     * Android has no battery optimisation before 6.0, so nothing restricts the app there.
     */
    fun isIgnoring(context: Context) = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)
}
