/*
 * Base for floating-button helpers: building one inflates the given layout into viewGroup, and
 * subclasses supply any tutorials.
 */
package com.talvevel.vibrationcontrol.view.handler.floating

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.tutorial.Tutorial

abstract class FloatingButtonHelper(
        val activity: Activity,
        val settings: Settings,
        viewGroup: ViewGroup,
        layout: Int) {

    init {
        // Passing true attaches the inflated views to viewGroup before any subclass initializer
        // runs, so subclasses can look them up by id afterward.
        LayoutInflater.from(activity).inflate(layout, viewGroup, true)
    }

    abstract val tutorials: Iterable<Tutorial>?
}
