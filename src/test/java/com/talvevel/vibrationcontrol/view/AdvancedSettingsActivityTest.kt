/*
 * Checks that the advanced settings screen writes each switch row to settings as soon as it is
 * tapped. It also checks that the battery row asks the system for an exemption while none is held,
 * and only shows a toast once one is. The screen is started with the shared launch helper, rows
 * are tapped by id, and each value is read back through the shared settings accessor.
 */
package com.talvevel.vibrationcontrol.view

import android.net.Uri
import android.os.PowerManager
import android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
import android.view.View
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.services.GoodVibrationsEnabled
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdvancedSettingsActivityTest {

    @Test
    fun switchesAreStoredAndBatteryRowAsksForTheExemption() {
        val a = launch(AdvancedSettingsActivity::class.java).get()
        fun tap(id: Int) = a.findViewById<View>(id).performClick()

        // One tap must flip each switch, so each asserted value is the opposite of what that
        // setting held before the tap.
        tap(R.id.row_enabled)
        assertFalse(GoodVibrationsEnabled.isEnabled(settings))
        tap(R.id.row_notification_event)
        assertFalse(settings.getBoolean(R.string.setting_notification_on_event, true))
        tap(R.id.row_notification_start_success)
        assertTrue(settings.getBoolean(R.string.setting_notification_on_start_success))

        // While the app is not exempt, the tap must start the system request screen, with a
        // package: URI naming this app as its data.
        tap(R.id.row_ignore_battery_optimization)
        val asked = shadowOf(a).nextStartedActivity
        assertEquals(ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
        assertEquals(Uri.parse("package:" + a.packageName), asked.data)
        // Marking the app exempt in the shadow power manager makes the next tap start nothing and
        // show the "already active" toast instead.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(a.packageName, true)
        tap(R.id.row_ignore_battery_optimization)
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals(str(R.string.activity_advanced_settings_ignore_battery_optimization_active), ShadowToast.getTextOfLatestToast())
    }
}
