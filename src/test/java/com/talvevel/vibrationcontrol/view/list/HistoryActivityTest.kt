/*
 * Robolectric tests cover HistoryActivity, which lists EventResult entries from the static History
 * store. Each test clears History, registers results, then opens the activity. Tapping a row
 * replays its pattern through the shadowed Vibrator, unless the result's cooldown blocks it. Later
 * registrations reach the list only after the activity reloads on resume and the posted update
 * runs.
 */
package com.talvevel.vibrationcontrol.view.list

import android.os.Vibrator
import android.support.v7.widget.RecyclerView
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.handler.result.EventResult
import com.talvevel.vibrationcontrol.pattern.Pattern
import com.talvevel.vibrationcontrol.util.History
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.view.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {

    @Test
    fun pastEventsShowTheirStatusAndTapPlaysAgain() {
        // History is accessed statically, so each test empties it before registering its own rows.
        History.clear()
        val pattern = Pattern(longArrayOf(100, 50, 100))
        History.register(EventResult(Event.Type.App, "Alice: hi", "Mail", pattern = pattern))
        val a = launch(HistoryActivity::class.java).get()
        val list = a.findViewById<RecyclerView>(R.id.pattern_list)

        assertEquals(listOf("Alice: hi"), list.column(R.id.title))
        // The status line is the normal-result text formatted with the handler name, Mail.
        assertEquals(listOf(str(R.string.activity_history_result_normal, "Mail")), list.column(R.id.status))
        list.getChildAt(0).performClick()
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        assertTrue(vibrator.isVibrating)
        // The replay uses completePattern, not the raw three-value array.
        assertArrayEquals(pattern.completePattern, vibrator.pattern)

        // A reload swaps the rows only once the list is told, so a layout before that shows the old rows.
        History.register(EventResult(Event.Type.App, "Bob: yo", "Mail", pattern = pattern))
        a.onResume()
        list.requestLayout()
        list.relayout()
        assertEquals(listOf("Alice: hi"), list.column(R.id.title))
        // Once idle() has run the pending reload, the next layout shows both rows.
        idle()
        list.relayout()
        assertEquals(2, list.childCount)

        a.menu(R.id.menu_history_clear)
        // The clear menu item empties the adapter at once, with no layout or idle needed.
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun aRowBlockedByCooldownPlaysNothing() {
        History.clear()
        // Cooldown 60 with the last activation set to now means the cooldown is still running when
        // the row is tapped, so no vibration starts.
        History.register(EventResult(Event.Type.App, "Alice: hi", "Mail", pattern = Pattern(longArrayOf(100)), cooldown = 60)
                .apply { setLastActivation(Option.Some(System.currentTimeMillis())) })
        launch(HistoryActivity::class.java).get().findViewById<RecyclerView>(R.id.pattern_list).getChildAt(0).performClick()
        assertFalse(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
    }
}
