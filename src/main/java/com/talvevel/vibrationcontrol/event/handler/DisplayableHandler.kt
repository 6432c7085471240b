/*
 * Gives handlers a common view for display, with a type, title, pattern and icon, and orders them.
 */
package com.talvevel.vibrationcontrol.event.handler

import android.content.Context
import android.graphics.drawable.Drawable
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.pattern.Pattern
import com.talvevel.vibrationcontrol.util.CrashLogging

interface DisplayableHandler : Comparable<DisplayableHandler> {

    val type: Event.Type

    val title: String

    val pattern: Pattern

    fun getIcon(context: Context): Drawable

    override fun compareTo(other: DisplayableHandler): Int = compareWith(other)

    fun compareWith(other: DisplayableHandler): Int {
        // If either side has a prioritised phone-ringing type, the types' own compareTo decides,
        // and a failure is logged and counted as equal; otherwise titles are compared ignoring
        // case.
        return if (type.oneOf(prioritised) || other.type.oneOf(prioritised)) {
            try { type.compareTo(other.type) }
            catch (t: Throwable) { CrashLogging.riskyLogWithoutInit("compare $this with $other", t); 0 }
        } else {
            title.compareTo(other.title, ignoreCase = true)
        }
    }

    companion object {
        private val prioritised = setOf(Event.Type.PhoneRinging, Event.Type.PhoneStoppedRinging)
    }
}
