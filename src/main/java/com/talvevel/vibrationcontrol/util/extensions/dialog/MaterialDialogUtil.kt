/*
 * Extends MaterialStyledDialog.Builder. The button wrappers set a label and pass only the dialog
 * to the callback. radioButtons puts a single-choice group in a custom view, and its OK button
 * reports the chosen item.
 */
package com.talvevel.vibrationcontrol.util.extensions.dialog

import android.app.Activity
import android.support.annotation.StringRes
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup

import com.afollestad.materialdialogs.MaterialDialog
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.talvevel.vibrationcontrol.R

/**
 * The callback defaults to a no-op, and the click's action argument is dropped.
 */
fun MaterialStyledDialog.Builder.setPositive(
        @StringRes resId: Int, callback: (MaterialDialog) -> Unit = {}
): MaterialStyledDialog.Builder =
        setPositiveText(resId).onPositive { materialDialog, _ -> callback(materialDialog) }

fun MaterialStyledDialog.Builder.setNegative(
        @StringRes resId: Int, callback: (MaterialDialog) -> Unit = {}
): MaterialStyledDialog.Builder =
        setNegativeText(resId).onNegative { materialDialog, _ -> callback(materialDialog) }

fun MaterialStyledDialog.Builder.setNeutral(
        @StringRes resId: Int, callback: (MaterialDialog) -> Unit = {}
): MaterialStyledDialog.Builder =
        setNeutralText(resId).onNeutral { materialDialog, _ -> callback(materialDialog) }

fun <T> MaterialStyledDialog.Builder.radioButtons(
    activity: Activity,
    items: List<T>,
    initialSelection: T,
    displayText: (T) -> String,
    onSelected: (T) -> Unit
): MaterialStyledDialog.Builder {
    // Shared by the change listener and the OK callback; Cancel never reads it, so onSelected runs
    // only on OK.
    var selected = initialSelection

    val radios = items.map { Pair(it, RadioButton(activity).apply { text = displayText(it) }) }

    val dialog = activity.layoutInflater.inflate(
            R.layout.dialog_radio_buttons, null) as LinearLayout

    // Maps the checked view id back to its item; RadioGroup assigns ids to added children that
    // have none.
    dialog.findViewById<RadioGroup>(R.id.radio_group).setOnCheckedChangeListener { _, checkedId ->
        radios.firstOrNull { it.second.id == checkedId }
                ?.let { selected = it.first }
    }

    radios.forEach { dialog.findViewById<RadioGroup>(R.id.radio_group).addView(it.second) }

    // Runs after the buttons are added so they have ids; an initialSelection missing from items
    // checks nothing, yet OK still reports it.
    radios.firstOrNull { it.first == selected }
            ?.let { dialog.findViewById<RadioGroup>(R.id.radio_group).check(it.second.id) }

    setCustomView(dialog)
    setPositive(android.R.string.ok) { onSelected(selected) }
    setNegative(android.R.string.cancel)

    return this
}
