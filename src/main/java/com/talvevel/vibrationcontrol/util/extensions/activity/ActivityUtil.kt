/*
 * Holds the per-row delay step for the row animation and exposes animateRows statically to Java
 * callers.
 */
package com.talvevel.vibrationcontrol.util.extensions.activity

import android.support.v7.app.AppCompatActivity
import android.widget.LinearLayout
import kotlin.jvm.JvmStatic

object ActivityUtil {

    val SCALE_DELAY = 30

    @JvmStatic
    fun animateRows(activity: AppCompatActivity, rowContainer: LinearLayout, onComplete: (() -> Unit)? = null) = activity.animateRows(rowContainer, onComplete)

}
