/*
 * Robolectric tests of the pattern list screen. Each test seeds the stored user patterns in
 * settings and launches the screen. It then checks one of these: the rows the RecyclerView shows,
 * the intent a row tap or floating button starts, the sort setting chosen in a dialog, the
 * restore-defaults menu action, or the first-run tutorial overlays of the list, editor and
 * touch-input screens. The tests launch screens with the intents the list started, since
 * Robolectric records started activities rather than opening them.
 */
package com.talvevel.vibrationcontrol.view.pattern

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.adapter.AbstractRefreshingListAdapter
import com.talvevel.vibrationcontrol.pattern.Pattern
import com.talvevel.vibrationcontrol.pattern.PatternUtil
import com.talvevel.vibrationcontrol.view.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PatternListActivityTest {

    /**
     * A named user pattern that is compared by equality with the pattern the editor intent carries
     * and with the stored list after the restore action.
     */
    private val mine = Pattern(longArrayOf(123, 45, 67), "Mine")

    /**
     * The order matters: quietStart runs first, then the patterns are written to settings, so they
     * are already stored when the screen is created.
     */
    private fun start(vararg patterns: Pattern): PatternListActivity {
        quietStart()
        store(*patterns)
        return launch(PatternListActivity::class.java).get()
    }

    private val PatternListActivity.list get() = findViewById<RecyclerView>(R.id.pattern_list)

    /**
     * Flattens the list's view tree depth-first and keeps the TextViews with id title. Only rows
     * the RecyclerView has attached as children are included, in tree order.
     */
    private fun PatternListActivity.titles() =
            list.all<TextView>().filter { it.id == R.id.title }.map { it.text.toString() }

    @Test
    fun theShortAndLongVibrationsAreTheSingleOnes() {
        assertEquals(str(R.string.default_pattern_single_short), PatternUtil.getShortVibration(app).name)
        assertEquals(str(R.string.default_pattern_single_long), PatternUtil.getLongVibration(app).name)
    }

    @Test
    fun listShowsStoredThenBuiltInPatternsAndTapOpensTheEditor() {
        val a = start(mine, Pattern(longArrayOf(321, 54), 2))

        // The expected count is one leading row, plus the two stored patterns, plus 27 built-in
        // ones. The titles below show that the leading row is the empty pattern and the first
        // built-in row is the single short vibration.
        assertEquals(1 + 2 + 27, a.list.adapter!!.itemCount)
        // The second pattern has no name, is built from 321 and 54 with 2, and is expected to show
        // as "2 x 321 (54)".
        assertEquals(listOf(str(R.string.default_pattern_empty), "Mine", "2 x 321 (54)", str(R.string.default_pattern_single_short)),
                a.titles().take(4))

        // Child 1 is the first stored pattern, "Mine", because child 0 is the leading
        // empty-pattern row.
        a.list.getChildAt(1).performClick()
        val intent = a.nextIntent()
        assertEquals(PatternEditActivity::class.java.name, intent.component!!.className)
        assertEquals("Mine", intent.pattern.name)
        assertEquals(mine, intent.pattern)
        // A row tap opens the editor with edit set to true. The floating-button test below expects
        // false for a new pattern.
        assertTrue(intent.getBooleanExtra("edit", false))
    }

    @Test
    fun sortChoiceIsStoredAndOrdersTheList() {
        val a = start(Pattern(longArrayOf(300)), mine)

        a.menu(R.id.menu_pattern_list_sort)
        dialog!!.apply {
            // Picks the radio button whose label is the by-name sort option, then confirms with
            // the positive button.
            window!!.decorView.all<RadioButton>().first { it.text == str(R.string.sort_pattern_name) }.performClick()
        }.click(DialogAction.POSITIVE)

        assertEquals("NAME", settings.getString(R.string.setting_user_patterns_sort))
        // Items without a name map to an empty string. The named items must come first, in
        // alphabetical order. At least two must be named, and at least one blank item must follow
        // them (named.size is below names.size).
        val names = (a.list.adapter as AbstractRefreshingListAdapter<Pattern>).items.map { it.name ?: "" }
        val named = names.filter { it.isNotBlank() }
        assertEquals(named.sorted(), names.take(named.size))
        assertTrue(named.size in 2 until names.size)
    }

    @Test
    fun restoreDefaultsKeepsOnlyOwnPatternsAndSaysSo() {
        val a = start(mine, Pattern(longArrayOf(250)))
        // Set to true before the menu action, so the assertion below can see that the action
        // cleared it.
        settings.setBoolean(R.string.setting_user_patterns_include_default, true)

        a.menu(R.id.menu_restore_default_patterns)

        // Of the two stored patterns, only the named one remains; the unnamed 250 ms pattern is
        // gone.
        assertEquals(listOf(mine), stored())
        assertFalse(settings.getBoolean(R.string.setting_user_patterns_include_default))
        assertEquals(str(R.string.activity_pattern_list_restoring_defaults), ShadowToast.getTextOfLatestToast())
        // The count is one leading row, plus the one remaining stored pattern, plus the 27
        // built-ins.
        assertEquals(1 + 1 + 27, a.list.adapter!!.itemCount)
    }

    @Test
    fun floatingButtonsCreateByTypingWithAndWithoutPausesOrByTouch() {
        val a = start()

        typeInto(a.findViewById(R.id.text), "100,300")
        a.nextIntent().let {
            assertEquals(PatternEditActivity::class.java.name, it.component!!.className)
            // Typing "100,300" into the plain text button gives 100, 250, 300: a 250 pause is put
            // between the two vibrations. The pause button below takes "100,50,300" exactly as
            // typed.
            assertArrayEquals(longArrayOf(100, 250, 300), it.pattern.pattern)
            // The default here is true, so a missing extra would fail the test; a new pattern must
            // carry edit set to false.
            assertFalse(it.getBooleanExtra("edit", true))
        }
        typeInto(a.findViewById(R.id.text_with_pause), "100,50,300")
        assertArrayEquals(longArrayOf(100, 50, 300), a.nextIntent().pattern.pattern)

        a.findViewById<View>(R.id.touch).performClick()
        assertEquals(PatternInputTouch::class.java.name, a.next())
    }

    @Test
    fun firstRunTutorialsPointAtEachScreensOwnViews() {
        // Unlike the other tests, this one does not call quietStart; it stores the pattern and
        // launches directly.
        store(mine)
        val list = launch(PatternListActivity::class.java).get()
        assertEquals(str(R.string.tutorial_pattern_list_pattern_row_title), list.tutorial!!.title)

        val intent = Intent(app, PatternEditActivity::class.java).putExtra("pattern", mine).putExtra("edit", true)
        val edit = launch(PatternEditActivity::class.java, intent).get()
        // Lets a second pass on the looper so the editor's tutorial appears. After the first step
        // is dismissed, another second passes before the step with the rows title is read.
        idleFor(1000)
        edit.tutorial!!.dismiss(false)
        idleFor(1000)
        assertEquals(str(R.string.tutorial_pattern_edit_rows_title), edit.tutorial!!.title)

        val touch = launch(PatternInputTouch::class.java)
        assertEquals(str(R.string.activity_pattern_input_explain), touch.get().tutorial!!.title)
        touch.destroy()
    }
}
