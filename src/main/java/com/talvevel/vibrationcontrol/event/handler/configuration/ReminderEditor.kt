/*
 * Holds the reminder interval in minutes and the repeat cap; inheritance defaults to false.
 */
package com.talvevel.vibrationcontrol.event.handler.configuration

interface ReminderEditor {
    var reminderIntervalMinutes: Int
    var reminderRepeatMax: Int

    fun reminderInherited() : Boolean = false
}
