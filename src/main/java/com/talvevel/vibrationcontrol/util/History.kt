/*
 * Records handled event results, ignoring phone ringing and stopped-ringing events. Each other
 * result is pushed onto a bounded stack. If the result does something, the current time is also
 * stamped under its identifier. The result's cooldownClearable flag decides whether the identifier
 * is kept in the clearable set. getLastActivation reads those stamps, while clearLastAppActivation
 * drops the stamps for one app package. Dropping happens only when a matching identifier is marked
 * clearable. The stack trims itself from over 50 entries back to the newest 25.
 */
package com.talvevel.vibrationcontrol.util

import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.handler.result.EventResult
import com.talvevel.vibrationcontrol.event.handler.subhandler.AppSubHandler
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap

/**
 * This class can keep track and access history of each event handling.
 */
object History {

    /**
     * Last activation time in epoch milliseconds for each result identifier; it is overwritten on
     * every registration that does something.
     */
    private val lastActivation: MutableMap<EventResult.Identifier, Long> by lazy {
        ConcurrentHashMap<EventResult.Identifier, Long>()
    }

    /**
     * Holds the identifiers whose most recent registration allowed clearing; registering the same
     * identifier without the flag removes it again.
     */
    private val lastActivationClearable: MutableSet<EventResult.Identifier> = HashSet()

    private val history: BoundedStack<EventResult> by lazy {
        BoundedStack<EventResult>(historyMinBound, historyMaxBound)
    }

    @JvmStatic
    fun register(eventResult: EventResult) {
        // Ringing events are dropped entirely: they get no timestamp and no history entry.
        if (!eventResult.type.oneOf(Event.Type.PhoneRinging, Event.Type.PhoneStoppedRinging)) {
            if (!eventResult.doesNothing())
                // Results that do nothing still go into history, but the previous timestamp for
                // that identifier stays unchanged.
                lastActivation[eventResult.identifier] = System.currentTimeMillis()
            if (eventResult.cooldownClearable)
                lastActivationClearable.add(eventResult.identifier)
            else
                lastActivationClearable.remove(eventResult.identifier)
            history.push(eventResult)
        }
    }

    @JvmStatic
    fun getLastActivation(eventResult: EventResult): Option<Long> = Option(lastActivation[eventResult.identifier])

    fun list(): List<EventResult> = history.toList()

    fun clear() = history.clear()

    fun clearLastAppActivation(packageName: String) {
        // If any clearable identifier belongs to the package, every stamp for that package is
        // removed, including stamps of identifiers that are not marked clearable.
        if (lastActivationClearable.any { it.type.integration?.packageName == packageName })
            lastActivation.remove { it.type.integration?.packageName == packageName }
        // The app identifier's subtype is the sub-handler prefix followed by the package name, and
        // its stamp is dropped only if that exact identifier is marked clearable.
        val appIdentifier = EventResult.Identifier(Event.Type.App, Option.Some("${AppSubHandler.subType}$packageName"))
        if (appIdentifier in lastActivationClearable) {
            lastActivation.remove(appIdentifier)
        }
    }

    /**
     * Matching keys are first copied into a list so that removing them does not alter the key set
     * while it is being iterated.
     */
    private fun <K> MutableMap<K, *>.remove(match: (K) -> Boolean) =
            keys.filter { match(it) }.forEach { remove(it) }

    val historyMinBound = 25
    val historyMaxBound = 50


    /**
     * Fast and bounded stack.
     * @constructor minBound of the stack.
     * @constructor maxBound of the stack.
     */
    private class BoundedStack<T>(val minBound: Int, val maxBound: Int) {

        private val ll = LinkedList<T>()

        /**
         * Push an item to the stack.
         */
        @Synchronized
        fun push(item: T) {
            ll.push(item)
            cleanUp()
        }

        /**
         * Return a new ArrayList containing items of the stack.
         */
        @Synchronized
        fun toList(): List<T> = ArrayList<T>(ll)

        /**
         * Clear the stack.
         */
        @Synchronized
        fun clear() = ll.clear()

        /**
         * LinkedList.push inserts at the head, so index 0 is the newest item; with 51 items,
         * subList(25, 51) is cleared, leaving the 25 newest.
         */
        private fun cleanUp() {
            if (ll.size > maxBound)
                ll.subList(minBound, ll.size).clear()
        }

    }

}
