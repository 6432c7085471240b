/*
 * Returns a function that, given a Context, formats time relative to now with seconds resolution,
 * up to a week, on a 24-hour clock.
 */
package com.talvevel.vibrationcontrol.util

import android.content.Context
import android.text.format.DateUtils

object PrettyTimeString {

    fun get(time: Long): (Context) -> String {
        return { context -> DateUtils.getRelativeDateTimeString(context, time, DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_24HOUR).toString() }
    }

}
