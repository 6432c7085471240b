package com.talvevel.vibrationcontrol.view.handler

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.NumberPicker
import com.afollestad.materialdialogs.DialogAction
import com.talvevel.vibrationcontrol.view.pattern.all
import org.junit.Assert.assertEquals
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.view.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

// What the handler editor tests share.

val alert: AlertDialog get() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

/** Taps the row [row]'s own view [part] (or the row itself). */
fun Activity.tap(row: Int, part: Int? = null) {
    findViewById<View>(row).let { if (part == null) it else it.findViewById<View>(part) }.performClick()
    idle()
}

/** In the popup list shown, taps the item [i] and presses [button]. */
fun choose(i: Int, button: Int = DialogInterface.BUTTON_POSITIVE) {
    shadowOf(alert).clickOnItem(i)
    alert.getButton(button).performClick()
    idle()
}

fun Activity.startedClass(): String? = shadowOf(this).nextStartedActivity?.component?.className

fun Activity.rowTitle(row: Int): String = findViewById<View>(row).findViewById<android.widget.TextView>(R.id.title).text.toString()

/** Opens the number dialog of the row [row], sets its pickers to [values] and presses OK. */
fun Activity.setNumbers(row: Int, vararg values: Int) {
    findViewById<View>(row).let { it.findViewById<View>(R.id.top_row) ?: it }.performClick()
    idle()
    dialog!!.apply { window!!.decorView.all<NumberPicker>().forEachIndexed { i, p -> p.value = values[i] } }.click(DialogAction.POSITIVE)
}

/** Starts the screen that [from] started last, as the system would. */
fun <T : Activity> Activity.follow(cls: Class<T>): T = launch(cls, shadowOf(this).nextStartedActivity.also {
    assertEquals(cls.name, it.component!!.className)
}).get()

/** Taps the name row and says yes to logging. */
fun Activity.logByTheNameRow(): View = findViewById<View>(R.id.row_name).apply {
    performClick()
    idle()
    assertEquals(str(R.string.dialog_app_notification_logging_title), dialog!!.texts().first { it == str(R.string.dialog_app_notification_logging_title) })
    dialog!!.click(DialogAction.POSITIVE)
}
