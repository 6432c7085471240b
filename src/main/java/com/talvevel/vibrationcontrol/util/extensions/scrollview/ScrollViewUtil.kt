/*
 * Vertical scrolling helpers that reset a ScrollView to the top or bring a child into view, either
 * instantly or animated.
 */
package com.talvevel.vibrationcontrol.util.extensions.scrollview

import android.graphics.Rect
import android.view.View
import android.widget.ScrollView

fun ScrollView.scrollToStart(animate: Boolean = false) {
    if (animate) {
        smoothScrollTo(0, 0)
    } else {
        scrollTo(0, 0)
    }
}

fun ScrollView.scrollToIfNotVisible(view: View, center: Boolean = true, animate: Boolean = false): Boolean {
    val notVisible = !isVisibleToUser(view)
    if (notVisible) scrollTo(view, center, animate)
    return notVisible
}

fun ScrollView.scrollTo(view: View, center: Boolean = true, animate: Boolean = false) {
    // Centering subtracts half the viewport height, so a view.top of 900 and a height of 600 give
    // a target of 600.
    val top = if (center) view.top - height / 2 else view.top
    if (animate) smoothScrollTo(0, top) else scrollTo(0, top)
}

fun ScrollView.isVisibleToUser(view: View): Boolean {
    val scrollBounds = Rect()
    getHitRect(scrollBounds)
    return view.getLocalVisibleRect(scrollBounds)
}
