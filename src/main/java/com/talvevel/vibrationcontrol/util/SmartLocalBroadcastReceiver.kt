/*
 * Registers itself for local broadcasts with the given actions as soon as it is built. Each intent
 * the filter accepts is passed to the onReceive callback, and the receiver can unregister itself
 * after a set number of accepted intents.
 */
package com.talvevel.vibrationcontrol.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.talvevel.vibrationcontrol.services.broadcastevents.LocalBroadcast

class SmartLocalBroadcastReceiver(
    context: Context,
    val filter: (Intent) -> Boolean,
    val onReceive: (Intent) -> Unit,
    val max: Int,
    vararg intentFilterActions: String) : BroadcastReceiver() {

    private val intentFilter = intentFilterActions
            .fold(IntentFilter()) { filter, action -> filter.withAction(action) }

    private var count: Int = 0

    init {
        LocalBroadcast.Receiver.register(context, this, intentFilter)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (filter(intent)) {
            // With a single argument this resolves to the onReceive lambda property, not to this
            // method.
            onReceive(intent)

            // A max of zero or less never expires. Otherwise only accepted intents count, so max =
            // 3 unregisters right after the third one passes the filter.
            if (max > 0) {
                count++
                if (count >= max) {
                    expire(context)
                }
            }
        }
    }

    fun expire(context: Context) {
        LocalBroadcast.Receiver.unregister(context, this)
    }

    private fun IntentFilter.withAction(action: String) = apply { addAction(action) }
}
