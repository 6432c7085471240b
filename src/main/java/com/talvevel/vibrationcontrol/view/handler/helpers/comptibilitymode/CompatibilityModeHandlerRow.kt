/*
 * Binds a compatibility-mode settings card to a CompatibilityModeEditor. A main toggle writes
 * editor.compatibilityMode, and a nested switch row writes editor.compatibilityModeVibrateOnly.
 * The nested row is visible only while compatibility mode is on. Its visibility is set once at
 * construction and again on every change of the main toggle. The constructor makes the card
 * visible, sets the icons, wires the nested row and then builds the main toggle. Both editor flags
 * must be non-null at that point, or the !! operators throw.
 */
package com.talvevel.vibrationcontrol.view.handler.helpers.comptibilitymode

import android.support.v7.widget.CardView
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.configuration.CompatibilityModeEditor
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil
import com.talvevel.vibrationcontrol.util.extensions.handler.row.DrawableUtil.handlerRowAlpha
import com.talvevel.vibrationcontrol.viewhelpers.ScrollingTextView
import com.talvevel.vibrationcontrol.viewhelpers.ToggleViewHelper

class CompatibilityModeHandlerRow(val view: View, val editor: CompatibilityModeEditor) {

    // Views
    val compatibilityModeView: View
    val vibrateModeOnlyView: View

    // Toggle
    val compatibilityModeToggle: ToggleViewHelper

    init {
        view.visibility = View.VISIBLE

        compatibilityModeView = view.findViewById<CardView>(R.id.top_row)
        vibrateModeOnlyView = view.findViewById<View>(R.id.row_compatibility_mode_only_vibrate_mode)

        var icon = compatibilityModeView.findViewById<ImageView>(R.id.icon)
        icon.setImageDrawable(handlerRowAlpha(MaterialIconUtil.black(GoogleMaterial.Icon.gmd_developer_mode, view.context)))

        // Runs before the main toggle is built, because it only needs vibrateModeOnlyView, which
        // is assigned just above.
        initVibrateModeOnlyToggle()

        // Fill toggle
        compatibilityModeToggle = ToggleViewHelper
                .Builder(compatibilityModeView)
                .withTitle(R.string.activity_edit_handler_compatibility_mode_title)
                .withDescription(R.string.activity_edit_handler_compatibility_mode_description)
                .withCurrentValue(editor.compatibilityMode.also { toggleVibrateOnlyView(it!!) })
                .withChangeAction { p ->
                    val value = p as Boolean

                    toggleVibrateOnlyView(value)
                    editor.compatibilityMode = value
                }
                .create()
    }

    fun initVibrateModeOnlyToggle() {
        // Icon
        val icon = vibrateModeOnlyView.findViewById<ImageView>(R.id.sub_row_icon)
        icon.setImageDrawable(handlerRowAlpha(MaterialIconUtil.black(GoogleMaterial.Icon.gmd_vibration, vibrateModeOnlyView.context)))

        // Title
        vibrateModeOnlyView.findViewById<ScrollingTextView>(R.id.sub_row_title)?.setText(R.string.activity_edit_handler_compatibility_mode_vibrate_mode_only)

        // Toggle
        val toggle = vibrateModeOnlyView.findViewById<Switch>(R.id.toggle)
        init(toggle,
                vibrateModeOnlyView,
                editor.compatibilityModeVibrateOnly!!,
                { v -> editor.compatibilityModeVibrateOnly = v })

    }

    /**
     * The switch state is set before the listener is attached, so the initial value is not written
     * back to the editor through onChange.
     */
    fun init(toggle: Switch, parent: View, initialValue: Boolean, onChange: (Boolean) -> Unit) {
        toggle.isChecked = initialValue

        toggle.setOnCheckedChangeListener { _, isChecked -> onChange(isChecked) }

        // Clicking the row flips the switch
        parent.setOnClickListener { (toggle.findViewById<View>(R.id.toggle) as Switch).isChecked = !(toggle.findViewById<View>(R.id.toggle) as Switch).isChecked }
    }

    /**
     * Using GONE rather than INVISIBLE also removes the space the row takes in the layout.
     */
    private fun toggleVibrateOnlyView(compatibilityMode: Boolean) {
        if (compatibilityMode) {
            vibrateModeOnlyView.visibility = View.VISIBLE
        } else {
            vibrateModeOnlyView.visibility = View.GONE
        }
    }
}
