/*
 * Robolectric tests drive PatternEditActivity for a stored pattern and for a new one. The edit
 * extra selects between them. A stored pattern is saved on every change, and its toolbar shows
 * Delete. A new pattern is saved only through Save or the back dialog, and its toolbar shows Save.
 * Each value of the pattern gets its own row in pattern_lines. Number rows open a picker dialog,
 * whose OK, NEUTRAL or other buttons the pick helper presses. Results are read back through
 * stored().
 */
package com.talvevel.vibrationcontrol.view.pattern

import android.content.Intent
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.pattern.Pattern
import com.talvevel.vibrationcontrol.view.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PatternEditActivityTest {

    /** Opens the editor as the list (stored pattern) or the add buttons (new pattern) do. */
    private fun edit(pattern: Pattern, stored: Boolean): PatternEditActivity {
        // quietStart runs before store and launch.
        quietStart()
        // A stored pattern is saved first, so the editor finds it among the stored ones.
        if (stored) store(pattern)
        // The extras carry the pattern under "pattern" and the stored-or-new mode under "edit".
        val intent = Intent(app, PatternEditActivity::class.java).putExtra("pattern", pattern.copy()).putExtra("edit", stored)
        return launch(PatternEditActivity::class.java, intent).get()
    }

    private val PatternEditActivity.lines get() = findViewById<ViewGroup>(R.id.pattern_lines)

    private fun PatternEditActivity.row(id: Int) = findViewById<View>(id)

    /**
     * Reads whether a toolbar menu item is visible.
     */
    private fun PatternEditActivity.visible(id: Int) = findViewById<Toolbar>(R.id.toolbar).menu.findItem(id).isVisible

    /** Opens a number row's dialog, then sets the picker to [value] and presses OK, or presses [action]. */
    private fun pick(row: View, value: Int? = null, action: DialogAction = DialogAction.POSITIVE) {
        row.performClick()
        // idle() runs pending work before the dialog is read.
        idle()
        dialog!!.apply { value?.let { find<NumberPicker>().value = it } }.click(action)
    }

    @Test
    fun storedPatternIsEditedRowByRowAndSavedOnEachChange() {
        val a = edit(Pattern(longArrayOf(100, 200, 300), "X"), stored = true)
        val name = a.row(R.id.row_name)
        // The name row shows the name and the values joined by commas.
        assertEquals(listOf("X", "100,200,300"), name.texts())
        val vibrate = str(R.string.activity_pattern_edit_row_vibrate)
        // Rows alternate vibrate and pause, so three values give vibrate, pause, vibrate.
        assertEquals(listOf(vibrate, str(R.string.activity_pattern_edit_row_pause), vibrate),
                a.lines.all<TextView>().filter { it.id == R.id.title }.map { it.text.toString() })

        pick(a.lines.getChildAt(0), 400)
        // The change is stored at once: 100 becomes 400 and the other values stay.
        assertArrayEquals(longArrayOf(400, 200, 300), stored().single().pattern)
        assertEquals("400", a.lines.getChildAt(0).findViewById<TextView>(R.id.number).text.toString().trim())
        // The name row's description follows the edit too.
        assertEquals("400,200,300", name.findViewById<TextView>(R.id.description).text.toString())

        typeInto(name, "Y")
        pick(a.row(R.id.row_repeat), 2)
        pick(a.row(R.id.row_pause_repeat), 500)
        val saved = stored().single()
        // Name, repeat and repeat pause are all saved; the pause is stored as a Long.
        assertEquals(listOf("Y", 2, 500L), listOf(saved.name, saved.repeat, saved.pause))
        assertEquals("Y", name.texts().first())
    }

    @Test
    fun deletingAnEntryMergesItsNeighboursAtTheStartMiddleAndEnd() {
        val a = edit(Pattern(longArrayOf(100, 200, 300, 400, 500, 600, 700)), stored = true)

        // Deleting the middle entry 300 merges its neighbours 200 and 400 into 600:
        // 100,200,300,400,500,600,700 becomes 100,600,500,600,700.
        pick(a.lines.getChildAt(2), action = DialogAction.NEUTRAL)
        assertArrayEquals(longArrayOf(100, 600, 500, 600, 700), stored().single().pattern)
        // Deleting the first entry also drops the pause after it: 100 and 600 go, leaving
        // 500,600,700.
        pick(a.lines.getChildAt(0), action = DialogAction.NEUTRAL)
        assertArrayEquals(longArrayOf(500, 600, 700), stored().single().pattern)
        // Deleting the last entry also drops the pause before it: 600 and 700 go, leaving 500.
        pick(a.lines.getChildAt(2), action = DialogAction.NEUTRAL)
        assertArrayEquals(longArrayOf(500), stored().single().pattern)
        assertEquals(1, a.lines.childCount)
    }

    @Test
    fun typedTextIsAppendedWithDefaultPausesOrAsTyped() {
        val a = edit(Pattern(longArrayOf(100, 200, 300)), stored = true)

        typeInto(a.findViewById(R.id.text), "50")
        // Text typed into the plain field gets a default pause of 250 before it: 100,200,300 plus
        // "50" gives 100,200,300,250,50.
        assertArrayEquals(longArrayOf(100, 200, 300, 250, 50), stored().single().pattern)
        typeInto(a.findViewById(R.id.text_with_pause), "60,70")
        // The field with pauses appends the values as typed, with no extra pause. That gives seven
        // values and seven rows.
        assertArrayEquals(longArrayOf(100, 200, 300, 250, 50, 60, 70), stored().single().pattern)
        assertEquals(7, a.lines.childCount)
    }

    @Test
    fun testVibratesThePatternAndDeleteRemovesTheStoredOne() {
        val a = edit(Pattern(longArrayOf(100, 200, 300), 2, "X"), stored = true)
        // A stored pattern has no Save item.
        assertFalse(a.visible(R.id.menu_save))

        a.menu(R.id.menu_test)
        // The played array starts with 0, then plays 100,200,300 followed by a 200 gap, twice,
        // once for each repeat.
        assertArrayEquals(longArrayOf(0, 100, 200, 300, 200, 100, 200, 300, 200), vibrator.pattern)
        // -1 is the Vibrator's value for playing the array once without looping.
        assertEquals(-1, vibrator.repeat)

        a.menu(R.id.menu_delete)
        assertTrue(stored().isEmpty())
    }

    @Test
    fun newPatternIsSavedOnceThenEditedInPlaceAndADuplicateIsRefused() {
        val old = Pattern(longArrayOf(5, 5, 5), "Old")
        store(old)
        val a = edit(Pattern(longArrayOf(123, 45, 67)), stored = false)
        assertTrue(a.visible(R.id.menu_save))
        assertFalse(a.visible(R.id.menu_delete))

        a.menu(R.id.menu_save)
        // The new pattern is stored ahead of the existing one.
        assertEquals(listOf(Pattern(longArrayOf(123, 45, 67)), old), stored())
        // Save and Delete go up to the list (Robolectric does not carry out navigateUpTo itself).
        assertEquals(PatternListActivity::class.java.name, a.parentActivityIntent!!.component!!.className)
        pick(a.row(R.id.row_repeat), 2)
        // Editing after the save changes the saved copy in place: the repeats read 2 and 1, with
        // no third entry.
        assertEquals(listOf(2, 1), stored().map { it.repeat })

        val b = edit(Pattern(longArrayOf(5, 5, 5)), stored = false)
        b.menu(R.id.menu_save)
        // The same values as Old are refused with a toast naming the existing pattern, and the
        // stored count stays at two.
        assertEquals("${str(R.string.error_pattern_already_present)} Old", ShadowToast.getTextOfLatestToast())
        assertEquals(2, stored().size)
    }

    @Test
    fun backOnANewPatternAsksToSaveDiscardOrStay() {
        val a = edit(Pattern(longArrayOf(123, 45, 67)), stored = false)
        a.onBackPressed()
        // NEGATIVE keeps the editor open.
        dialog!!.click(DialogAction.NEGATIVE)
        assertFalse(a.isFinishing)
        a.onBackPressed()
        dialog!!.click(DialogAction.NEUTRAL)
        // NEUTRAL finishes without saving.
        assertTrue(a.isFinishing)
        assertTrue(stored().isEmpty())

        val b = edit(Pattern(longArrayOf(123, 45, 67)), stored = false)
        b.onBackPressed()
        // POSITIVE saves the new pattern and finishes.
        dialog!!.click(DialogAction.POSITIVE)
        assertTrue(b.isFinishing)
        assertEquals(listOf(Pattern(longArrayOf(123, 45, 67))), stored())
    }
}
