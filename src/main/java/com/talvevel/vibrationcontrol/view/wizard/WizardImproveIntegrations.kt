/*
 * Shows a list of app integrations and lets the user request improvements to them or propose new
 * ones. The lazy adapter gets two things: a refresh callback that reloads
 * GoodVibrationsBilling.appIntegrations, and a binder. The binder fills each row's title,
 * description and icon, then passes the row's view to WizardUtil.sendEmail with subject, template,
 * format arguments and instructions. onCreate sets the layout and toolbar before calling
 * adapter.onCreate, and onResume forwards to the adapter. The companion object opens a voting form
 * in a viewer and builds a dialog whose typed text is sent through ContactMeUtil.
 */
package com.talvevel.vibrationcontrol.view.wizard

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.EditText
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.purchases.AppIntegration
import com.talvevel.vibrationcontrol.purchases.GoodVibrationsBilling
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.ContactMeUtil
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil
import com.talvevel.vibrationcontrol.util.extensions.activity.setupToolbar
import com.talvevel.vibrationcontrol.util.extensions.dialog.setPositive

class WizardImproveIntegrations : AppCompatActivity() {

    val settings: Settings by lazy { Settings(this) }

    /**
     * The refresh lambda reads adapter itself, so it must not be invoked while this lazy
     * initializer is still running.
     */
    val adapter: GenericRowList<AppIntegration> by lazy {
        GenericRowList(this, { adapter.update(GoodVibrationsBilling.appIntegrations) }) { row, item ->
            WizardUtil.sendEmail(
                row
                    .title(item.displayName(this))
                    .description(item.description(this))
                    .icon(item.icon(this))
                    .view, settings,
                R.string.activity_wizard_improve_integration_email_subject,
                R.string.activity_wizard_improve_integration_email_template,
                arrayOf(item.displayName(this), item.packageName),
                R.string.activity_wizard_improve_integration_email_instructions)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generic_list)
        setupToolbar()
        adapter.onCreate()
    }

    override fun onResume() {
        super.onResume()
        adapter.onResume()
    }

    companion object : GoTo(WizardImproveIntegrations::class) {
        private var form =
            "https://docs.google.com/forms/u/0/d/e/FORM_ID_PLACEHOLDER/viewform?usp=sf_link"

        /**
         * Opens the form with ACTION_VIEW. If no installed app can handle the URI, startActivity
         * throws ActivityNotFoundException.
         */
        fun vote(activity: Activity) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(form)))
        }

        fun addDialog(settings: Settings) {
            // Created before the builder so that the positive callback can read its contents when
            // pressed. It shares the settings' context with the dialog.
            val edit = EditText(settings.context)
            MaterialStyledDialog.Builder(settings.context)
                .setTitle(R.string.activity_wizard_improve_translation_add_integration_dialog_title)
                .setDescription(R.string.activity_wizard_improve_translation_add_integration_dialog_description)
                .setPositive(R.string.activity_wizard_send) {
                    // The text is read and trimmed only when Send is pressed. An empty field is
                    // passed on as an empty string.
                    ContactMeUtil.contactMe(
                        settings,
                        R.string.activity_wizard_improve_translation_add_integration_email_subject,
                        R.string.activity_wizard_improve_translation_add_integration_email_template,
                        edit.text.toString().trim()
                    )
                }
                .setNegativeText(android.R.string.cancel)
                .setHeaderColor(R.color.gv_blue)
                .setIcon(
                    MaterialIconUtil(
                        GoogleMaterial.Icon.gmd_add_circle_outline,
                        settings.context
                    )
                )
                .withDialogAnimation(true)
                .withIconAnimation(false)
                .setCustomView(edit)
                .show()
        }
    }
}
