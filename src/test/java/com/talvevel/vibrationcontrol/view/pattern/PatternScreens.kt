/*
 * Helpers shared by the Robolectric pattern screen tests. They read and replace the stored user
 * pattern list in settings and walk a view tree. They also fill and confirm the text dialog a view
 * opens, take the next started intent and its pattern extra, advance the main looper, and find the
 * topmost tutorial overlay and its title.
 */
package com.talvevel.vibrationcontrol.view.pattern

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.getkeepsafe.taptargetview.TapTargetView
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.pattern.Pattern
import com.talvevel.vibrationcontrol.view.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator
import java.time.Duration

// What the pattern screen tests share.

fun stored(): List<Pattern> = settings.getList<Pattern>(R.string.setting_user_patterns)

/**
 * Replaces the whole stored list with exactly these patterns; with no arguments it stores an empty
 * list.
 */
fun store(vararg patterns: Pattern) = settings.setList(R.string.setting_user_patterns, arrayListOf(*patterns))

val vibrator: ShadowVibrator get() = shadowOf(app.getSystemService(Vibrator::class.java))

/**
 * Pre-order walk: the view itself comes first, then each child's subtree in child order.
 */
fun View.views(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).views() } else emptyList()

inline fun <reified T : View> View.all(): List<T> = views().filterIsInstance<T>()

/**
 * Returns the first match in pre-order; first() throws if the dialog holds no view of that type.
 */
inline fun <reified T : View> MaterialDialog.find(): T = window!!.decorView.all<T>().first()

/** Clicks [view], types [text] into the dialog it opens and presses OK. */
fun typeInto(view: View, text: String) {
    view.performClick()
    // Idles so the dialog opened by the click is showing before dialog is read.
    idle()
    dialog!!.apply { find<EditText>().setText(text) }.click(DialogAction.POSITIVE)
}

/**
 * Each call removes the intent it returns from the recorded starts, so successive calls yield
 * successive starts.
 */
fun Activity.nextIntent(): Intent = shadowOf(this).nextStartedActivity

val Intent.pattern get() = getSerializableExtra("pattern") as Pattern

/**
 * Moves the main looper's clock forward by ms milliseconds, running the tasks due in that time.
 */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** The first-run tutorial step shown over the screen. */
val Activity.tutorial: TapTargetView?
    get() = (window.decorView as ViewGroup).let { d -> (0 until d.childCount).map { d.getChildAt(it) } }
            .filterIsInstance<TapTargetView>().lastOrNull()

/**
 * Reads TapTargetView's private title field by reflection and converts its value to text.
 */
val TapTargetView.title: String
    get() = TapTargetView::class.java.getDeclaredField("title").apply { isAccessible = true }.get(this).toString()
