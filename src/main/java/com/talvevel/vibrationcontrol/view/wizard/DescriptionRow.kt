/*
 * Sets the description text view found by id in view; the Int overload resolves a string resource
 * first, and both return this as R.
 */
package com.talvevel.vibrationcontrol.view.wizard

import android.view.View
import android.widget.TextView

/**
 * Row with a description.
 */
interface DescriptionRow<R : DescriptionRow<R>> {
    val view: View

    fun description(description: String): R {
        (view.findViewById(com.talvevel.vibrationcontrol.R.id.description) as TextView).text = description
        return this as R
    }

    fun description(description: Int): R = description(view.context.getString(description))
}
