/*
 * Wires one editor row for ringer modes and do-not-disturb modes. Each change in the ringer-mode
 * picker is written to the editor as a new RingerModes value, then the DND helper's visibility is
 * updated and the inherited-state icons are redrawn. The DND helper is an app description when a
 * package name is given, and otherwise a second picker with its own change action. The ringer
 * picker must exist before the DND helper is built, because building the helper reads the ringer
 * picker's selection.
 */
package com.talvevel.vibrationcontrol.view.handler.helpers.ringermode

import android.app.Activity
import android.view.View
import android.widget.ImageView

import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.configuration.RingerModeEditor
import com.talvevel.vibrationcontrol.event.handler.ringermode.RingerMode
import com.talvevel.vibrationcontrol.event.handler.ringermode.RingerModes
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.util.extensions.black
import com.talvevel.vibrationcontrol.util.extensions.handler.row.handlerRowAlpha
import com.talvevel.vibrationcontrol.util.extensions.handler.row.withInheritedIndicator
import com.talvevel.vibrationcontrol.viewhelpers.PopupSpinner
import com.talvevel.vibrationcontrol.viewhelpers.ScrollingTextView

class RingerModeHandlerRow(
        val settings: Settings,
        val activity: Activity,
        val ringerModeView: View,
        val doNotDisturbModeView: View,
        val editor: RingerModeEditor,
        val packageName: Option<String> = Option.None()
) {

    private val ringerModesUpdate: (Set<RingerMode>) -> Unit

    private val ringerModeIcon = GoogleMaterial.Icon.gmd_volume_up.black(activity).handlerRowAlpha()
    private val dndModeIcon = GoogleMaterial.Icon.gmd_do_not_disturb_on.black(activity).handlerRowAlpha()

    /**
     * Cleared by hideInheritanceIndicator, and nothing in this class sets it back to true.
     */
    private var showInheritanceIndicators = true

    /**
     * Both are lateinit because ringerModesUpdate refers to them before they are assigned.
     */
    lateinit var ringerModePicker: RingerModePickerViewHelper
    lateinit var doNotDisturbModeViewHelper: DoNotDisturbModeViewHelper

    init {
        ringerModeView.visibility = View.VISIBLE
        // Runs before either helper exists, which works because it reads only the editor and the
        // flag.
        updateIndicators()

        // The lambda reads both lateinit helpers, which works only because the picker calls it on
        // a later selection change, after init has assigned both.
        ringerModesUpdate = { ringerModes ->
            editor.ringerModes = RingerModes(
                    ringerModes,
                    doNotDisturbModeViewHelper.selectedDoNotDisturbMode(),
                    packageName.nonEmpty)
            doNotDisturbModeViewHelper.checkVisibility(ringerModePicker.selectedRingerModes())
            updateIndicators()
        }

        // Starts from the editor's current ringer modes, and must be assigned before the DND
        // helper is created, since that step reads this picker's selection.
        ringerModePicker = RingerModePickerViewHelper(settings, ringerModeView,
                R.string.activity_edit_handler_ringer_modes_title,
                R.string.activity_edit_handler_ringer_modes_all,
                R.string.activity_edit_handler_ringer_modes_none,
                editor.ringerModes.ringerModes)
                .withChangeAction(ringerModesUpdate)

        doNotDisturbModeViewHelper = createDoNotDisturbModeViewHelper()
    }

    /**
     * Both icons use one condition: the inherited badge appears only while the editor reports
     * inherited ringer modes and the indicators have not been hidden.
     */
    private fun updateIndicators() {
        (ringerModeView.findViewById<View>(R.id.icon) as ImageView).setImageDrawable(ringerModeIcon.withInheritedIndicator(activity, editor.ringerModesInherited() && showInheritanceIndicators, 56, 56))
        (doNotDisturbModeView.findViewById<View>(R.id.icon) as ImageView).setImageDrawable(dndModeIcon.withInheritedIndicator(activity, editor.ringerModesInherited() && showInheritanceIndicators, 56, 56))
    }

    fun hideInheritanceIndicator() {
        showInheritanceIndicators = false
        updateIndicators()
    }

    private fun createDoNotDisturbModeViewHelper(): DoNotDisturbModeViewHelper {
        val viewHelper: DoNotDisturbModeViewHelper
        // A non-empty package name selects the app-specific variant, so the DND spinner is swapped
        // for a description text.
        if (packageName.nonEmpty) {
            // App-specific handlers show a description instead of the DND mode picker
            doNotDisturbModeView.findViewById<PopupSpinner>(R.id.spinner).visibility = View.GONE
            doNotDisturbModeView.findViewById<ScrollingTextView>(R.id.description).visibility = View.VISIBLE
            viewHelper = DndAppViewHelper(activity, doNotDisturbModeView,
                    R.string.activity_edit_handler_dnd_app_title,
                    R.string.activity_edit_handler_dnd_app_description,
                    packageName.get())
        } else viewHelper = DoNotDisturbModePickerViewHelper(settings, doNotDisturbModeView,
                R.string.activity_edit_handler_dnd_modes_title,
                R.string.activity_edit_handler_dnd_modes_all,
                R.string.activity_edit_handler_dnd_modes_none,
                editor.ringerModes.doNotDisturbModes)
                .withChangeAction { doNotDisturbModes ->
                    editor.ringerModes = RingerModes(
                            ringerModePicker.selectedRingerModes(),
                            doNotDisturbModes)
                }

        // Visibility is set from the ringer modes selected at creation, and ringerModesUpdate
        // repeats this check on every later ringer change.
        viewHelper.checkVisibility(ringerModePicker.selectedRingerModes())
        return viewHelper
    }

    /**
     * Built from the live selections rather than from editor.ringerModes, so it matches the
     * pickers even if no change action has fired.
     */
    fun value(): RingerModes = RingerModes(
            ringerModePicker.selectedRingerModes(),
            doNotDisturbModeViewHelper.selectedDoNotDisturbMode(),
            packageName.nonEmpty)
}
