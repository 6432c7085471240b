/*
 * Starts an activity of the given class, passing the extras along. The given icon view is a shared
 * element under the transition name "appIcon", so the next screen needs a view with that name to
 * animate into.
 */
package com.talvevel.vibrationcontrol.util

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.util.Pair
import android.view.View

import kotlin.jvm.JvmStatic

object Animator {
    @JvmStatic
    fun animateActivity(activity: Activity, cls: Class<*>, icon: View, extras: Bundle = Bundle()) {
        val i = Intent(activity, cls)
        i.putExtras(extras)
        val transitionActivityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, Pair.create(icon, "appIcon"))
        activity.startActivity(i, transitionActivityOptions.toBundle())
    }
}
