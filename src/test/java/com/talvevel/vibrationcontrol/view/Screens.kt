package com.talvevel.vibrationcontrol.view

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings.Secure
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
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

/** Notification access given and every tutorial seen, so no start-up dialog covers the screen. */
fun quietStart() {
    Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, GoodVibrationsNotificationListenerService::class.java).flattenToString())
    Tutorials.disable(settings)
}

/** Starts a screen; its list loads (AsyncTasks) run at once, so the rows are there on return. */
fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): ActivityController<T> {
    ShadowPausedAsyncTask.overrideExecutor(Executor { it.run() })
    return Robolectric.buildActivity(cls, intent).setup().also { idle() }
}

fun Activity.next(): String? = shadowOf(this).nextStartedActivity?.component?.className

fun View.texts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOf(text.toString())
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

val dialog: MaterialDialog? get() = ShadowDialog.getLatestDialog() as MaterialDialog?

fun MaterialDialog.texts() = window!!.decorView.texts()

fun MaterialDialog.click(action: DialogAction) {
    getActionButton(action).performClick()
    idle()
}

fun str(id: Int, vararg args: Any): String = app.getString(id, *args)
