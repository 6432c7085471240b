package com.talvevel.vibrationcontrol.view.wizard

import android.content.Context
import android.view.View
import kotlin.reflect.KClass

/**
 * Handles intents and go to another activity.
 */
open class GoTo(kclass: KClass<*>): CustomGoTo(kclass) {
    // Starts the activity.
    fun go(c: Context) = go(c, intent(c))

    // Attaches the intent to a view so that when you click on this view you are redirected to that
    // activity.
    fun attachLink(view: View) = attachLink(view, {go(view.context)})
}
