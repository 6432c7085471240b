/*
 * Fills a list row with a title, description and icon when constructed, wires any supplied click
 * and long-click callbacks, and lets setIcon swap the icon later.
 */
package com.talvevel.vibrationcontrol.view.handler.helpers.text

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.viewhelpers.ScrollingTextView

class TextDisplayRow(val row: View,
                     title: String,
                     description: String,
                     icon: Drawable,
                     onClick: (() -> Unit)? = null,
                     onLongClick: (() -> Unit)? = null) {

    /**
     * The row layout is expected to contain title, description and appIcon views, and a listener
     * is attached only when its callback is given.
     */
    init {
        row.findViewById<ScrollingTextView>(R.id.title).text = title
        row.findViewById<TextView>(R.id.description).text = description
        row.findViewById<ImageView>(R.id.appIcon).setImageDrawable(icon)

        if (onClick != null) {
            row.setOnClickListener { onClick() }
        }

        if (onLongClick != null) {
            row.setOnLongClickListener {
                onLongClick()
                // Returning true consumes the long press, so no ordinary click follows it.
                true
            }
        }
    }

    /**
     * Each lookup is null-safe, so this serves layouts holding either an appIcon or an icon view.
     */
    fun setIcon(icon: Drawable) {
        row.findViewById<ImageView>(R.id.appIcon)?.setImageDrawable(icon)
        row.findViewById<ImageView>(R.id.icon)?.setImageDrawable(icon)
    }
}
