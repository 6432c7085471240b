/*
 * Keeps a registry of scheduled broadcast alarms keyed by string, so each key has at most one
 * pending alarm. Setting an alarm first cancels whatever is stored under its key, then schedules
 * the new one with AlarmManager and records it. Cancelling unschedules the system alarm when its
 * PendingIntent still exists, runs the alarm's onCancel callback and drops it from the map. Each
 * Alarm also tracks an approximate wall-clock trigger time.
 */
package com.talvevel.vibrationcontrol.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

object Alarms {
    private val alarms = HashMap<String, Alarm>()

    /**
     * The id becomes the PendingIntent request code, so by default one key always maps to the same
     * request code.
     */
    fun setAlarm(context: Context, delay: Long, intent: Intent, key: String, id: Int = key.hashCode(), onCancel: (() -> Unit)? = null) {
        val alarm = Alarm(key, id, delay, intent, onCancel)
        setAlarm(context, key, alarm)
    }

    fun setAlarm(context: Context, key: String, alarm: Alarm) {
        // Cancelling first means a replaced alarm's onCancel runs and its system alarm is removed
        // before the new one is scheduled.
        cancelAlarm(context, key)
        doSetAlarm(context, alarm)
        synchronized(alarms) {
            alarms.put(key, alarm)
        }
    }

    fun cancelAlarm(context: Context, key: String) {
        alarms[key]?.run {
            doCancelAlarm(context, this)
            synchronized(alarms) {
                alarms.remove(key)
            }
        }
    }

    fun cancelAlarm(context: Context, alarm: Alarm) {
        alarms[alarm.key]?.run {
            doCancelAlarm(context, this)
            synchronized(alarms) {
                alarms.remove(alarm.key)
            }
        }
    }

    fun cancelAll(context: Context) {
        alarms.values.forEach { alarm ->
            doCancelAlarm(context, alarm)
        }
        synchronized(alarms) {
            alarms.clear()
        }
    }

    fun list(): Iterable<Alarm> {
        return alarms.values
    }

    private fun doSetAlarm(context: Context, alarm: Alarm) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The trigger is measured on the elapsed-realtime clock and wakes the device, so it fires
        // delay ms from now even if the wall clock changes.
        alarmManager.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + alarm.delay,
                alarm.toPendingIntent(context, PendingIntent.FLAG_CANCEL_CURRENT)
        )
        // Resets the estimate to the current time plus delay, so the estimate matches this
        // scheduling rather than the Alarm's construction.
        alarm.sent()
    }

    private fun doCancelAlarm(context: Context, alarm: Alarm) {
        // Only cancel with the AlarmManager when a matching PendingIntent still exists
        if (alarm.toPendingIntent(context, PendingIntent.FLAG_NO_CREATE) != null) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(alarm.toPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT))
        }
        alarm.onCancel()
    }

    data class Alarm(val key: String, val id: Int, val delay: Long, val intent: Intent, val onCancel: (() -> Unit)? = null) {
        /**
         * This is a wall-clock estimate; for example, delay 60000 gives the current time plus 60
         * s.
         */
        private var approximateTriggerTime: Long = System.currentTimeMillis() + delay

        fun sent() {
            approximateTriggerTime = System.currentTimeMillis() + delay
        }

        fun approximateTriggerTime(): Long {
            return approximateTriggerTime
        }

        fun onCancel() {
            if (onCancel != null) {
                onCancel.invoke()
            }
        }

        /**
         * The id is passed as the request code.
         */
        fun toPendingIntent(context: Context, flags: Int): PendingIntent? {
            return PendingIntent.getBroadcast(context, id, intent, flags)
        }
    }
}
