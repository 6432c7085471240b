/*
 * Builds one sub-row: it inflates the sub_row layout without attaching it, then adds it to the
 * given parent in init. The title and icon setters look up their child views and return the same
 * row, so calls can be chained.
 */
package com.talvevel.vibrationcontrol.view.wizard

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.talvevel.vibrationcontrol.viewhelpers.ScrollingTextView

class SubRow(parent: ViewGroup, layoutInflater: LayoutInflater) :
    BaseRow<SubRow>
{
    /**
     * Inflated with attachToRoot false so that init can add it explicitly. This property is
     * declared above init, so it is initialized before init runs.
     */
    override val view: View =
            layoutInflater.inflate(com.talvevel.vibrationcontrol.R.layout.sub_row, parent, false)

    override fun title(title: String): SubRow {
        view.findViewById<ScrollingTextView>(com.talvevel.vibrationcontrol.R.id.sub_row_title).text = title
        return this
    }

    /**
     * Passing a null icon clears the image.
     */
    override fun icon(icon: Drawable?): SubRow {
        view.findViewById<ImageView>(com.talvevel.vibrationcontrol.R.id.sub_row_icon).setImageDrawable(icon)
        return this
    }

    init {
        parent.addView(view)
    }
}
