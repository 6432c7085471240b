/*
 * Checks the tutorial screen's toggles, starting with every tutorial disabled. The pattern editor
 * row resets its one tutorial and sets the reset flag. The action row turns its group of five
 * tutorials on with one tap and off with the next.
 */
package com.talvevel.vibrationcontrol.view

import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.util.tutorial.Tutorial
import com.talvevel.vibrationcontrol.util.tutorial.Tutorials
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TutorialsActivityTest {

    @Test
    fun eachToggleResetsOrDisablesItsGroup() {
        // With all tutorials disabled, every switch starts off, so a tap must switch its group on.
        Tutorials.disable(settings)
        val a = launch(TutorialsActivity::class.java).get()
        val edit = a.findViewById<View>(R.id.row_tutorial_state_pattern_edit)

        assertFalse(edit.findViewById<Switch>(R.id.toggle_wheel).isChecked)
        assertEquals(str(R.string.activity_advanced_settings_tutorial_state_description, str(R.string.activity_advanced_settings_tutorial_pattern_edit_title)),
                edit.findViewById<TextView>(R.id.description).text.toString())
        edit.performClick()
        // Tapping the row makes its tutorial showable again and also records the reset in
        // settings.
        assertTrue(Tutorial.canShow(settings, Tutorials.PATTERN_EDIT))
        assertTrue(settings.getBoolean(R.string.setting_tutorial_reset))

        val action = intArrayOf(Tutorials.HANDLER_BASICS, Tutorials.SUBHANDLER_INHERITANCE, Tutorials.FLOATING_SMS_MMS, Tutorials.FLOATING_PHONE, Tutorials.FLOATING_WHATSAPP)
        a.findViewById<View>(R.id.row_tutorial_state_action).performClick()
        assertTrue(Tutorials.active(settings, *action))
        a.findViewById<View>(R.id.row_tutorial_state_action).performClick()
        // The second tap disables the whole action group but leaves the pattern editor tutorial
        // reset, so each group is handled on its own.
        assertFalse(Tutorials.partiallyActive(settings, *action))
        assertTrue(Tutorial.canShow(settings, Tutorials.PATTERN_EDIT))
    }
}
