/*
 * Checks that the quiet-hours screen stores every change the moment it is made. This covers the
 * enable switch, which also unlocks the charging-only row, the charging-only and allow-calls
 * switches, and the start and end times set through a time picker dialog. A second test shows that
 * the allow-calls row is hidden while the call handler setting is off.
 */
package com.talvevel.vibrationcontrol.view

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.talvevel.vibrationcontrol.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class QuietTimesActivityTest {

    @Test
    fun eachChangeIsStoredAtOnce() {
        // The call setting is turned on first so that the allow-calls row is shown; the second
        // test shows it hidden without this.
        settings.setBoolean(R.string.setting_call_enabled, true)
        val a = launch(QuietTimesActivity::class.java).get()
        fun row(id: Int) = a.findViewById<View>(id)

        // The charging-only row stays disabled until quiet hours are switched on by the next
        // click.
        assertFalse(row(R.id.row_quiet_hours_charging).isEnabled)
        row(R.id.row_quiet_hours_enabled).performClick()
        assertTrue(settings.getBoolean(R.string.setting_quiet_hours_enabled))
        assertTrue(row(R.id.row_quiet_hours_charging).isEnabled)
        row(R.id.row_quiet_hours_charging).performClick()
        assertTrue(settings.getBoolean(R.string.setting_quiet_hours_charging_only_enabled))
        row(R.id.row_quiet_hours_allow_calls).performClick()
        assertTrue(settings.getBoolean(R.string.setting_quiet_hours_allow_calls_enabled))

        // Each entry pairs a time row with its hour and minute keys. The index gives the two rows
        // different times, 22:30 for the start and 21:31 for the end, so a mix-up between them
        // would fail.
        listOf(Triple(R.id.row_quiet_hours_start_time, R.string.setting_quiet_hours_start_hour, R.string.setting_quiet_hours_start_minute),
                Triple(R.id.row_quiet_hours_end_time, R.string.setting_quiet_hours_end_hour, R.string.setting_quiet_hours_end_minute)
        ).forEachIndexed { i, (id, hour, minute) ->
            row(id).performClick()
            val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
            picker.updateTime(22 - i, 30 + i)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            assertEquals(22 - i, settings.getInt(hour))
            assertEquals(30 + i, settings.getInt(minute))
            // The row's description must show the chosen time as hour, colon and minute, for
            // example "22:30" and then "21:31".
            assertEquals("${22 - i}:${30 + i}", row(id).findViewById<TextView>(R.id.description).text.toString())
        }
    }

    @Test
    fun allowCallsRowIsHiddenWithoutACallHandler() {
        // The call setting is left unset here, so the allow-calls row must be gone from the
        // layout.
        val a = launch(QuietTimesActivity::class.java).get()
        assertEquals(View.GONE, a.findViewById<View>(R.id.row_quiet_hours_allow_calls).visibility)
    }
}
