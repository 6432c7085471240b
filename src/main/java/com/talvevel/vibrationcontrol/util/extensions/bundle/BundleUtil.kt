/*
 * Fluent Bundle writers: each extension stores one typed value under its key and returns the same
 * Bundle, so several puts chain into one expression.
 */
package com.talvevel.vibrationcontrol.util.extensions.bundle

import android.os.Bundle

import java.io.Serializable

fun Bundle.withSerializable(key: String, value: Serializable): Bundle =
        apply { putSerializable(key, value) }

fun Bundle.withBoolean(key: String, value: Boolean): Bundle = apply { putBoolean(key, value) }

fun Bundle.withString(key: String, value: String): Bundle = apply { putString(key, value) }

fun Bundle.withLong(key: String, value: Long): Bundle = apply { putLong(key, value) }

fun Bundle.withInt(key: String, value: Int): Bundle = apply { putInt(key, value) }
