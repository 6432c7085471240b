package com.talvevel.vibrationcontrol.view

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings.Secure
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.services.GoodVibrationsNotificationListenerService
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.tutorial.Tutorials
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.util.concurrent.Executor

// What the screen tests share: starting a screen as the program does, and reading what it shows.

val app: Application get() = RuntimeEnvironment.getApplication()
val settings: Settings get() = Settings(app)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun grantNotificationAccess() = Secure.putString(app.contentResolver, "enabled_notification_listeners",
        ComponentName(app, GoodVibrationsNotificationListenerService::class.java).flattenToString())

/** Notification access given and every tutorial seen, so no start-up dialog covers the screen. */
fun quietStart() {
    grantNotificationAccess()
    Tutorials.disable(settings)
}

/** Starts a screen; its list loads (AsyncTasks) run at once, so the rows are there on return. */
fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): ActivityController<T> {
    ShadowPausedAsyncTask.overrideExecutor(Executor { it.run() })
    return Robolectric.buildActivity(cls, intent).setup().also { idle() }
}

/** Picks a menu item the way a tap on it does. */
fun Activity.menu(id: Int) {
    findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
    idle()
}

fun Activity.next(): String? = shadowOf(this).nextStartedActivity?.component?.className

/** The shown views of a type, this one and those within. */
inline fun <reified T : View> View.views(): List<T> = views(T::class.java)

fun <T : View> View.views(type: Class<T>): List<T> = when {
    visibility != View.VISIBLE -> emptyList()
    type.isInstance(this) -> listOf(type.cast(this)!!)
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).views(type) }
    else -> emptyList()
}

fun View.texts(): List<String> = views<TextView>().map { it.text.toString() }

/** The text of the view [id] in each shown row. */
fun RecyclerView.column(id: Int): List<String> = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

/** Lays a view out again at its size, as the next frame would. */
fun View.relayout() {
    measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    layout(left, top, right, bottom)
}

val dialog: MaterialDialog? get() = ShadowDialog.getLatestDialog() as MaterialDialog?

fun MaterialDialog.texts() = window!!.decorView.texts()

fun MaterialDialog.click(action: DialogAction) {
    getActionButton(action).performClick()
    idle()
}

fun str(id: Int, vararg args: Any): String = app.getString(id, *args)
