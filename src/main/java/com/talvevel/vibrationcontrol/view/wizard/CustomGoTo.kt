package com.talvevel.vibrationcontrol.view.wizard

import android.content.Context
import android.content.Intent
import android.view.View
import kotlin.reflect.KClass

/**
 * Handles intents and go to another activity.
 */
open class CustomGoTo(val kclass: KClass<*>) {
    // Build the intent.
    protected fun intent(c: Context): Intent = Intent(c, kclass.java)

    // Starts the intent.
    protected fun go(c: Context, intent: Intent) {
        // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK on the intent.
        c.startActivity(intent)
    }

    // Attaches the intent to a view so that when you click on this view you are redirected to that
    // activity.
    protected fun attachLink(view: View, f: Context.()->Unit) {
        // The context is read from the view at click time, and the block runs with it as receiver.
        view.setOnClickListener { view.context.f() }
    }
}
