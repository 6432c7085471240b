/*
 * Small chaining helpers for number-entry fields and for lists that treat equal items as one
 * entry.
 */
package com.talvevel.vibrationcontrol.util.extensions

import android.text.InputType
import android.text.method.DigitsKeyListener
import android.widget.EditText
import android.widget.TextView

fun EditText.numericWithAllowedCharacters(allowedCharacters: String): EditText {
    inputType = InputType.TYPE_CLASS_NUMBER
    keyListener = DigitsKeyListener.getInstance(allowedCharacters)

    return this
}

fun EditText.numericWithSeparators() = numericWithAllowedCharacters("0123456789,.-*#/:;")
fun EditText.withText(text: String): EditText {
    setText(text, TextView.BufferType.EDITABLE)
    return this
}

infix fun <T> ArrayList<T>.insertOrUpdateMaintainSort(item: T): ArrayList<T> {
    // Matching uses equals and the first hit is replaced in place. For example, [a, b] given an
    // item equal to b keeps its size of 2, while an item with no match is appended at the end.
    val index = indexOf(item)
    when {
        index >= 0 -> set(index, item)
        else -> add(item)
    }
    return this
}

infix fun <T> ArrayList<T>.drop(item: T): ArrayList<T> {
    remove(item)
    return this
}

fun <T> List<T>.toArrayList(): ArrayList<T> =
        map { it }.toCollection(ArrayList(size))

/**
 * Null results are dropped: mapping [1, 2, 3] so that odd numbers are kept and even ones become
 * null gives [1, 3].
 */
fun <T, R> Iterable<T>.flatMapNull(nullable: (T) -> R?): List<R> =
        flatMap { nullable(it)?.let(::listOf).orEmpty() }
