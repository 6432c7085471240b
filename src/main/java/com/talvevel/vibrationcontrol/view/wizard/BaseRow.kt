/*
 * Fills a row's icon image and scrolling title, found by id in view; each setter returns this cast
 * to R so calls chain.
 */
package com.talvevel.vibrationcontrol.view.wizard

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.talvevel.vibrationcontrol.viewhelpers.ScrollingTextView

/**
 * Row with an icon and a title.
 */
interface BaseRow<R : BaseRow<R>> {
    val view: View

    fun icon(icon: Drawable?): R {
        (view.findViewById(com.talvevel.vibrationcontrol.R.id.appIcon) as ImageView).setImageDrawable(icon)
        return this as R
    }

    /**
     * Converts the material icon to a drawable using the view's context, then reuses the drawable
     * overload.
     */
    fun icon(icon: WizardActivity.MaterialIcon): R = icon(icon(view.context))

    fun title(title: String): R {
        (view.findViewById(com.talvevel.vibrationcontrol.R.id.title) as ScrollingTextView).text = title
        return this as R
    }

    fun title(title: Int): R {
        return title(view.context.getString(title))
    }

    fun view(f: (View) -> Unit): R {
        f(view)
        return this as R
    }
}
