/*
 * Wires up a floating action menu and its two buttons, found by id in the activity's layout, so
 * the user can type a pattern as text. Both buttons share one click listener, which tells them
 * apart by view id. It opens a dialog with a numeric text field, turns the typed text into a
 * LongArray with Pattern.convert, passes it to the addToPattern callback and collapses the menu.
 * close and onBackPressed let the host activity collapse the menu from outside.
 */
package com.talvevel.vibrationcontrol.view.pattern

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.pattern.Pattern
import com.talvevel.vibrationcontrol.util.extensions.colorRes
import com.talvevel.vibrationcontrol.util.extensions.invoke
import com.talvevel.vibrationcontrol.util.extensions.numericWithSeparators
import com.talvevel.vibrationcontrol.util.extensions.dialog.setNegative
import com.talvevel.vibrationcontrol.util.extensions.dialog.setPositive

/**
 * Display a floating button menu to add text-type patterns.
 */
class PatternEditFloatingButtonHelper(private val activity: Activity, val addToPattern: (LongArray) -> Unit) {

    /**
     * These views are nullable and every use goes through ?. so a layout missing any of these ids
     * just leaves that part inactive.
     */
    val mAddButton: FloatingActionMenu? = activity.findViewById<FloatingActionMenu>(R.id.add)
    val mAddText: FloatingActionButton? = activity.findViewById<FloatingActionButton>(R.id.text)
    val mAddTextWithPauses: FloatingActionButton? = activity.findViewById<FloatingActionButton>(R.id.text_with_pause)

    /**
     * Add-text button clicked.
     */
    private val addPatternTextEventHandlerClickListener = object : View.OnClickListener {

        /**
         * Display a dialog box to enter durations.
         */
        override fun onClick(v: View) {
            val context = v.context
            val editText = EditText(context).numericWithSeparators()
            // Only the with-pause button sets this. Any other view given this listener gets the
            // plain title, description and icon.
            val includesPauses = v.id == R.id.text_with_pause

            MaterialStyledDialog.Builder(activity)
                    .setTitle(activity.getString(if (includesPauses) R.string.dialog_type_pattern_to_add_with_pause_title else R.string.dialog_type_pattern_to_add_title))
                    .setDescription(activity.getString(if (includesPauses) R.string.dialog_type_pattern_to_add_with_pause_description else R.string.dialog_type_pattern_to_add_description))
                    .setPositive(android.R.string.ok) {
                        // The text is read only when OK is pressed, so cancelled input is dropped.
                        // The parsed array goes straight to the callback, and then the menu
                        // collapses with animation.
                        val pattern = Pattern.convert(editText.text.toString(), includesPauses, true)
                        addToPattern(pattern)
                        mAddButton?.close(true)
                    }
                    .setNegative(android.R.string.cancel) { close() }
                    .setHeaderColor(R.color.gv_green)
                    .setIcon(if (includesPauses) GoogleMaterial.Icon.gmd_format_list_numbered.invoke(activity) else GoogleMaterial.Icon.gmd_format_list_bulleted.invoke(activity))
                    .withDialogAnimation(true)
                    .withIconAnimation(false)
                    .setCustomView(editText)
                    .show()
        }
    }

    init {
        // Lets a tap outside the expanded menu collapse it.
        mAddButton?.setClosedOnTouchOutside(true)
        mAddText?.setImageDrawable(GoogleMaterial.Icon.gmd_format_list_bulleted.colorRes(R.color.gv_graySuperLight, activity))
        mAddText?.setOnClickListener(addPatternTextEventHandlerClickListener)
        mAddTextWithPauses?.setImageDrawable(GoogleMaterial.Icon.gmd_format_list_numbered.colorRes(R.color.gv_graySuperLight, activity))
        mAddTextWithPauses?.setOnClickListener(addPatternTextEventHandlerClickListener)
    }

    fun close() {
        mAddButton?.close(true)
    }

    /**
     * Returns true only when an open menu was closed, meaning the back press was used here and the
     * host should skip its default handling. A missing menu counts as closed.
     */
    fun onBackPressed(): Boolean {
        val isOpen = mAddButton?.isOpened ?: false
        if (isOpen) {
            mAddButton?.close(true)
        }
        return isOpen
    }
}
