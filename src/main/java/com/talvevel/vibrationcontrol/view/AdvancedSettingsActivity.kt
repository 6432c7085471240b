/*
 * Builds the advanced settings screen: once the layout is inflated, it wires four rows inside
 * row_container. Three rows are on/off toggles built with ToggleViewHelper, and one is a tappable
 * row for battery optimization. Each toggle reads its starting value from Settings and, when
 * changed, writes the new non-null value back through the matching helper object. The Settings
 * instance and the optimization row are both created lazily, so the row must first be read after
 * setContentView, because its lookup goes through the inflated row_container.
 */
package com.talvevel.vibrationcontrol.view

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.support.v7.app.AppCompatActivity

import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.services.GoodVibrationsEnabled
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.IgnoreBatteryOptimization
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil
import com.talvevel.vibrationcontrol.util.extensions.activity.setupToolbar
import com.talvevel.vibrationcontrol.util.extensions.handler.row.handlerRowAlpha
import com.talvevel.vibrationcontrol.util.notifications.GoodVibrationsEventNotification
import com.talvevel.vibrationcontrol.util.notifications.GoodVibrationsStartNotification
import com.talvevel.vibrationcontrol.viewhelpers.ScrollingTextView
import com.talvevel.vibrationcontrol.viewhelpers.ToggleViewHelper
import kotlinx.android.synthetic.main.activity_advanced_settings.*

class AdvancedSettingsActivity : AppCompatActivity() {

    // Created on first use, once the activity can serve as a context, and all three toggles read
    // and write through this one instance.
    private val settings by lazy { Settings(this) }

    // The lazy block finds the row and sets its title, description, icon and click handler only
    // once. It depends on row_container, so it must not be read before setContentView has run in
    // onCreate.
    private val optimizationsRow by lazy {
        row_container.findViewById<View>(R.id.row_ignore_battery_optimization).apply {
            findViewById<ScrollingTextView>(R.id.title).setText(R.string.activity_advanced_settings_ignore_battery_optimization_title)
            findViewById<TextView>(R.id.description).setText(R.string.activity_advanced_settings_ignore_battery_optimization_description)
            findViewById<ImageView>(R.id.appIcon).setImageDrawable(MaterialIconUtil.black(GoogleMaterial.Icon.gmd_battery_full, this@AdvancedSettingsActivity).handlerRowAlpha())

            // A tap passes the activity to IgnoreBatteryOptimization.requestOrDisplay, and the row
            // itself shows no on/off state.
            setOnClickListener { IgnoreBatteryOptimization.requestOrDisplay(this@AdvancedSettingsActivity) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before every row_container lookup below, including the lazy optimizationsRow,
        // because the synthetic view reference resolves against this layout.
        setContentView(R.layout.activity_advanced_settings)
        setupToolbar()

        // Enabled
        row_container.findViewById<View>(R.id.row_enabled).run {
            // The change action skips null values, so only a definite true or false reaches
            // GoodVibrationsEnabled.enabled.
            ToggleViewHelper.Builder(this)
                .withTitle(R.string.activity_advanced_settings_app_enabled_title)
                .withDescription(R.string.activity_advanced_settings_app_enabled_description)
                .withCurrentValue(GoodVibrationsEnabled.isEnabled(settings))
                .withChangeAction { value -> value?.let { GoodVibrationsEnabled.enabled(settings, it) } }
                .create()

            // The safe call leaves the row without an icon if the layout has no icon view, instead
            // of failing.
            findViewById<ImageView>(R.id.icon)?.setImageDrawable(MaterialIconUtil.black(GoogleMaterial.Icon.gmd_check, this@AdvancedSettingsActivity).handlerRowAlpha())
        }

        // Ignore optimizations
        optimizationsRow

        // Show event notifications
        row_container.findViewById<View>(R.id.row_notification_event).run {
            ToggleViewHelper.Builder(this)
                .withTitle(R.string.activity_advanced_settings_notification_event_title)
                .withDescription(R.string.activity_advanced_settings_notification_event_description)
                .withCurrentValue(settings.getBoolean(R.string.setting_notification_on_event, true))
                .withChangeAction { value -> value?.let { GoodVibrationsEventNotification.setEnabled(settings, it) } }
                .create()

            findViewById<ImageView>(R.id.icon)?.setImageDrawable(MaterialIconUtil.black(GoogleMaterial.Icon.gmd_message, this@AdvancedSettingsActivity).handlerRowAlpha())
        }

        // Show start success notification
        row_container.findViewById<View>(R.id.row_notification_start_success).run {
            ToggleViewHelper.Builder(this)
                .withTitle(R.string.activity_advanced_settings_notification_start_title)
                .withDescription(R.string.activity_advanced_settings_notification_start_description)
                .withCurrentValue(GoodVibrationsStartNotification.isSuccessNotificationEnabled(settings))
                .withChangeAction { value -> value?.let { GoodVibrationsStartNotification.setSuccessNotificationEnabled(settings, it) } }
                .create()

            findViewById<ImageView>(R.id.icon)?.setImageDrawable(MaterialIconUtil.black(GoogleMaterial.Icon.gmd_smartphone, this@AdvancedSettingsActivity).handlerRowAlpha())
        }
    }
}
