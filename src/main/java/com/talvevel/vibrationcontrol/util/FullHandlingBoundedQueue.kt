package com.talvevel.vibrationcontrol.util

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Bounded queue that never rejects an element: when full, its contents are handed to [onFull],
 * the queue is emptied and the new element is added.
 */
class FullHandlingBoundedQueue<T>(capacity: Int, val onFull: (List<T>) -> Unit) : ArrayBlockingQueue<T>(capacity) {
    override val size: Int
        get() = super.size

    /**
     * With capacity 10, the 11th offer flushes the first 10 and leaves only the new one queued.
     */
    override fun offer(e: T) = synchronized(this) {
        if (!super.offer(e)) {
            onFull(toList())
            clear()
            add(e)
        }
        true
    }

    /**
     * Flushes only after waiting up to the timeout for space.
     */
    override fun offer(e: T, timeout: Long, unit: TimeUnit?) = synchronized(this) {
        if (!super.offer(e, timeout, unit)) {
            onFull(toList())
            clear()
            add(e)
        }
        true
    }
}
