/*
 * Shows one toggle row per group of tutorials, with all rows built once in onCreate through
 * tutorial(). Each row controls a fixed set of tutorial setting keys. The row's starting value
 * comes from Tutorials.partiallyActive over that set. Switching the row on resets every key in the
 * set, and switching it off disables every key in the set.
 */
package com.talvevel.vibrationcontrol.view

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView

import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.FunctionI
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil
import com.talvevel.vibrationcontrol.util.extensions.activity.setupToolbar
import com.talvevel.vibrationcontrol.util.extensions.handler.row.DrawableUtil.handlerRowAlpha
import com.talvevel.vibrationcontrol.util.tutorial.Tutorials
import com.talvevel.vibrationcontrol.viewhelpers.ToggleViewHelper
import kotlinx.android.synthetic.main.activity_tutorials.*

class TutorialsActivity : AppCompatActivity() {
    val settings: Settings by lazy { Settings(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorials)
        setupToolbar()

        // A group can hold several keys. This row controls both the floating main tutorial and the
        // drawer tutorial.
        tutorial(row_tutorial_state_main, R.string.activity_advanced_settings_tutorial_main_title, GoogleMaterial.Icon.gmd_menu,
                R.string.setting_tutorial_floating_main,
                R.string.setting_tutorial_drawer)

        tutorial(row_tutorial_state_action, R.string.activity_advanced_settings_tutorial_action_title, GoogleMaterial.Icon.gmd_sms_failed,
                R.string.setting_tutorial_handler_basics,
                R.string.setting_tutorial_subhandler_inheritance,
                R.string.setting_tutorial_floating_sms_mms_call,
                R.string.setting_tutorial_floating_call,
                R.string.setting_tutorial_floating_whatsapp)

        tutorial(row_tutorial_state_pattern_list, R.string.activity_advanced_settings_tutorial_pattern_list_title, GoogleMaterial.Icon.gmd_list,
                R.string.setting_tutorial_pattern_list,
                R.string.setting_tutorial_floating_pattern_list)

        tutorial(row_tutorial_state_pattern_edit, R.string.activity_advanced_settings_tutorial_pattern_edit_title, GoogleMaterial.Icon.gmd_mode_edit,
                R.string.setting_tutorial_pattern_edit)

        tutorial(row_tutorial_state_pattern_touch, R.string.activity_advanced_settings_tutorial_pattern_touch_title, GoogleMaterial.Icon.gmd_touch_app,
                R.string.setting_tutorial_pattern_touch_new)
    }

    // The same vararg array is passed to partiallyActive, reset and disable, so one row always
    // reads and changes exactly the same keys. The description fills a shared template with the
    // resolved title text.
    fun tutorial(row: View, title: Int, icon: GoogleMaterial.Icon, vararg tutorial: Int) {
        ToggleViewHelper.Builder(row)
            .withTitle(title)
            .withDescription(this.getString(R.string.activity_advanced_settings_tutorial_state_description, this.getString(title)))
            .withCurrentValue(Tutorials.partiallyActive(settings, *tutorial))
            .withChangeAction(object : FunctionI<Boolean?> {
                override fun apply(input: Boolean?) {
                    // The input is nullable. Only true resets the tutorials; both false and null
                    // disable them.
                    if (input == true) {
                        Tutorials.reset(settings, *tutorial)
                    } else {
                        Tutorials.disable(settings, *tutorial)
                    }
                }
            })
            .create()

        // The safe call skips the icon when the row has no view with id icon. The black icon is
        // passed through handlerRowAlpha before it is set.
        row.findViewById<ImageView>(R.id.icon)?.setImageDrawable(handlerRowAlpha(MaterialIconUtil.black(icon, this)))
    }

}
