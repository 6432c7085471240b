/*
 * Wires the pattern list's floating add menu to three ways of creating a vibration pattern. The
 * views are looked up once, when the helper is built, and may be absent, so every use goes through
 * a safe call. The touch button opens PatternInputTouch directly. Both text buttons share one
 * listener that shows an input dialog and starts PatternEditActivity with a new Pattern. The host
 * activity should pass back presses to onBackPressed.
 */
package com.talvevel.vibrationcontrol.view.pattern

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText

import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.pattern.Pattern
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil
import com.talvevel.vibrationcontrol.util.extensions.numericWithSeparators
import com.talvevel.vibrationcontrol.util.extensions.bundle.withBoolean
import com.talvevel.vibrationcontrol.util.extensions.bundle.withSerializable
import com.talvevel.vibrationcontrol.util.extensions.dialog.setNegative
import com.talvevel.vibrationcontrol.util.extensions.dialog.setPositive
import com.talvevel.vibrationcontrol.util.tutorial.Tutorial

class PatternListFloatingButtonHelper(private val activity: Activity) {

    /**
     * These are null if the layout lacks the id, so the helper must be built after the activity's
     * content view is set.
     */
    val mAddButton: FloatingActionMenu? = activity.findViewById(R.id.add)
    val mAddTouch: FloatingActionButton? = activity.findViewById(R.id.touch)
    val mAddText: FloatingActionButton? = activity.findViewById(R.id.text)
    val mAddTextWithPauses: FloatingActionButton? = activity.findViewById(R.id.text_with_pause)

    private val addPatternTextEventHandlerClickListener = View.OnClickListener { v ->
        val withPauses = v.id == R.id.text_with_pause
        // A new EditText is made on each click, so text from an earlier dialog is not kept.
        val editText = EditText(v.context).numericWithSeparators()
        MaterialStyledDialog.Builder(activity)
            .setTitle(activity.getString(if (withPauses) R.string.dialog_type_pattern_with_pause_title else R.string.dialog_type_pattern_title))

            .setDescription(activity.getString(if (withPauses) R.string.dialog_type_pattern_with_pause_description else R.string.dialog_type_pattern_description))
            .setPositive(android.R.string.ok) {
                // The field text goes to Pattern unchecked, and the bundle also carries
                // INTENT_EDIT_BOOLEAN set to false.
                activity.startActivity(Intent(activity, PatternEditActivity::class.java)
                    .putExtras(Bundle().withSerializable(PatternEditActivity.INTENT_PATTERN, Pattern(editText.text.toString(), withPauses)).withBoolean(PatternEditActivity.INTENT_EDIT_BOOLEAN, false)))
            }
            .setNegative(android.R.string.cancel) {
                // Cancel also collapses the floating menu.
                close()
            }
            .setHeaderColor(R.color.gv_green)
            .setIcon(if (withPauses) MaterialIconUtil(GoogleMaterial.Icon.gmd_format_list_numbered, activity)
                     else            MaterialIconUtil(GoogleMaterial.Icon.gmd_format_list_bulleted, activity))
            .withDialogAnimation(true)
            .withIconAnimation(false)
            .setCustomView(editText)
            .show()
    }

    init {
        // A tap outside the expanded menu collapses it.
        mAddButton?.setClosedOnTouchOutside(true)

        mAddTouch?.setImageDrawable(MaterialIconUtil.colorRes(GoogleMaterial.Icon.gmd_touch_app, R.color.gv_graySuperLight, activity))
        mAddTouch?.setOnClickListener {
            activity.startActivity(Intent(it.context, PatternInputTouch::class.java))
        }

        mAddText?.setImageDrawable(MaterialIconUtil.colorRes(GoogleMaterial.Icon.gmd_format_list_bulleted, R.color.gv_graySuperLight, activity))
        // This listener is shared with the with-pauses button and tells the two apart by view id.
        mAddText?.setOnClickListener(addPatternTextEventHandlerClickListener)

        mAddTextWithPauses?.setImageDrawable(MaterialIconUtil.colorRes(GoogleMaterial.Icon.gmd_format_list_numbered, R.color.gv_graySuperLight, activity))
        mAddTextWithPauses?.setOnClickListener(addPatternTextEventHandlerClickListener)
    }

    fun close() {
        mAddButton?.close(true)
    }

    fun onBackPressed(): Boolean {
        // The return inside run exits onBackPressed directly: an open menu is closed with
        // animation and true is returned, so the press is consumed. A closed or missing menu gives
        // false.
        return mAddButton?.run {
            val opened = isOpened
            if (opened) close(true)
            return opened
        } ?: false
    }

    /**
     * Builds two steps under one settings key. The first opens the menu without animation so the
     * touch button is visible. The second closes the menu after the text button is shown and marks
     * the tutorial as shown.
     */
    fun tutorials(settings: Settings): Iterable<Tutorial>? = Tutorial(settings, R.string.setting_tutorial_floating_pattern_list) {
        Tutorial(Tutorial.Target(activity.findViewById<FloatingActionButton>(R.id.touch), R.string.floating_add_pattern_touch, R.string.tutorial_floating_pattern_list_touch_pattern), { mAddButton?.open(false) }) +
        Tutorial(Tutorial.Target(activity.findViewById<FloatingActionButton>(R.id.text), R.string.floating_add_pattern_text, R.string.tutorial_floating_pattern_list_text_pattern), after = {
            mAddButton?.close(false)
            Tutorial.markShown(settings, R.string.setting_tutorial_floating_pattern_list)
        })
    }

}
