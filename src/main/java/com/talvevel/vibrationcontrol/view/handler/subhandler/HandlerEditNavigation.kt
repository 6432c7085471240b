/*
 * Declares navigation into a handler editor, optionally animated from an ImageView.
 */
package com.talvevel.vibrationcontrol.view.handler.subhandler

import android.app.Activity
import android.widget.ImageView

interface HandlerEditNavigation {

    fun go(from: Activity) {
        go(from, null)
    }

    fun go(from: Activity, animate: ImageView? = null)

}
