/*
 * Robolectric tests open MainActivity and work its navigation drawer. They check that each drawer
 * item and sticky footer entry starts its screen, that badges show stored counts and times, and
 * that the quiet-hours switch writes its setting. The item helper brings a drawer row on screen
 * before it is clicked. The footerItem helper finds a footer entry by its text and climbs to the
 * view that handles the click.
 */
package com.talvevel.vibrationcontrol.view.main

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import com.mikepenz.fastadapter.FastAdapter
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.pattern.PatternUtil
import com.talvevel.vibrationcontrol.view.*
import com.talvevel.vibrationcontrol.view.list.HistoryActivity
import com.talvevel.vibrationcontrol.view.list.RemindersActivity
import com.talvevel.vibrationcontrol.view.pattern.PatternInputTouch
import com.talvevel.vibrationcontrol.view.pattern.PatternListActivity
import com.talvevel.vibrationcontrol.view.wizard.WizardActivity
import it.gmariotti.changelibs.library.view.ChangeLogRecyclerView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.talvevel.vibrationcontrol.viewhelpers.DrawerHelper as D

@RunWith(RobolectricTestRunner::class)
class DrawerTest {

    /**
     * Finds the drawer row for a drawer identifier through the FastAdapter's position lookup.
     */
    private fun MainActivity.item(id: Long): View {
        val list = findViewById<RecyclerView>(R.id.material_drawer_recycler_view)
        val position = (list.adapter as FastAdapter<*>).getPosition(id)
        // A RecyclerView only has holders for rows on screen. Scrolling to the position and laying
        // out again keeps findViewHolderForAdapterPosition from returning null for rows further
        // down.
        list.scrollToPosition(position)
        list.relayout()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun MainActivity.footerItem(name: Int): View {
        // The text view itself has no click listener, so the loop climbs parents until it reaches
        // the one that does.
        var v: View = findViewById<View>(R.id.material_drawer_sticky_footer).views<TextView>().first { it.text == str(name) }
        while (!v.hasOnClickListeners()) v = v.parent as View
        return v
    }

    @Test
    fun eachItemOpensItsScreen() {
        quietStart()
        val a = launch(MainActivity::class.java).get()
        // Each drawer identifier is paired with the activity its click must start. The "item $id"
        // message names the failing entry.
        mapOf(D.DRAWER_ITEM_MANAGE_PATTERNS to PatternListActivity::class.java,
                D.DRAWER_ITEM_MANAGE_PATTERNS_ADD to PatternInputTouch::class.java,
                D.DRAWER_ITEM_QUIET_HOURS to QuietTimesActivity::class.java,
                D.DRAWER_ITEM_HISTORY to HistoryActivity::class.java,
                D.DRAWER_ITEM_REMINDERS to RemindersActivity::class.java,
                D.DRAWER_ITEM_IMPORT to AbstractImportExportActivity.ImportActivity::class.java,
                D.DRAWER_ITEM_EXPORT to AbstractImportExportActivity.ExportActivity::class.java,
                D.DRAWER_ITEM_TUTORIALS to TutorialsActivity::class.java,
                D.DRAWER_ITEM_ADVANCED_SETTINGS to AdvancedSettingsActivity::class.java
        ).forEach { (id, screen) ->
            a.item(id).performClick()
            assertEquals("item $id", screen.name, a.next())
        }
        // Footer entries are found by their label text, not by an identifier.
        a.footerItem(R.string.drawer_status).performClick()
        assertEquals(StatusScreenActivity::class.java.name, a.next())
        a.footerItem(R.string.menu_help).performClick()
        assertEquals(WizardActivity::class.java.name, a.next())

        a.item(D.DRAWER_ITEM_CHANGELOG).performClick()
        // The changelog item starts no activity; it shows a dialog holding one
        // ChangeLogRecyclerView.
        assertEquals(1, dialog!!.window!!.decorView.views<ChangeLogRecyclerView>().size)
    }

    @Test
    fun badgesShowAndQuietHoursSwitchIsStored() {
        // Quiet hours are stored as 22:00 to 07:05.
        settings.setInt(R.string.setting_quiet_hours_start_hour, 22)
        settings.setInt(R.string.setting_quiet_hours_start_minute, 0)
        settings.setInt(R.string.setting_quiet_hours_end_hour, 7)
        settings.setInt(R.string.setting_quiet_hours_end_minute, 5)
        val a = launch(MainActivity::class.java).get()

        fun badge(v: View) = v.findViewById<TextView>(R.id.material_drawer_badge).text.toString()
        assertEquals(PatternUtil.getPatternCount(settings).toString(), badge(a.item(D.DRAWER_ITEM_MANAGE_PATTERNS)))
        // The badge pads each part to two digits, so hour 7 and minute 5 read 07:05.
        assertEquals("22:00 - 07:05", badge(a.item(D.DRAWER_ITEM_QUIET_HOURS)))
        // The status footer entry carries a "!" badge.
        assertEquals("!", badge(a.footerItem(R.string.drawer_status)))

        val switch = a.item(D.DRAWER_ITEM_QUIET_HOURS_TOGGLE).findViewById<CompoundButton>(R.id.material_drawer_switch)
        // Each click flips the stored enabled flag, first to true and then back to false.
        switch.performClick()
        assertTrue(settings.getBoolean(R.string.setting_quiet_hours_enabled))
        switch.performClick()
        assertFalse(settings.getBoolean(R.string.setting_quiet_hours_enabled))
    }
}
