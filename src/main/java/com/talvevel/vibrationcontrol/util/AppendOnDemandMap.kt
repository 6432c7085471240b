package com.talvevel.vibrationcontrol.util

import java.util.concurrent.ConcurrentHashMap

/**
 * A map that never answers null: a missing key gets a value from create, which is stored and returned.
 */
class AppendOnDemandMap<K : Any, V : Any>(private val create: (K) -> V) : ConcurrentHashMap<K, V>() {
    override fun get(key: K): V = super.get(key) ?: create(key).let { putIfAbsent(key, it) ?: it }
}
