/*
 * Shows a help screen with three rows about problems with the app itself and wires each row to a
 * way of reporting that problem. The layout and toolbar are set once in onCreate, while each row's
 * title, icon and click behaviour are applied in onResume. This means they are applied again every
 * time the screen returns to the foreground. The first two rows are handed straight to
 * WizardUtil.sendEmail with their subject and template strings. The memory row instead opens an
 * explanatory dialog whose neutral button sends through ContactMeUtil.
 */
package com.talvevel.vibrationcontrol.view.wizard

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.ContactMeUtil
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil
import com.talvevel.vibrationcontrol.util.extensions.activity.setupToolbar
import com.talvevel.vibrationcontrol.util.extensions.dialog.setNeutral

class WizardProblemGoodVibrations : AppCompatActivity() {

    /**
     * Built on first access, which happens in onResume after the activity has its context; the
     * same instance is shared by all three rows.
     */
    val settings by lazy { Settings(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wizard_problem_good_vibrations)
        setupToolbar()
    }

    /**
     * Runs on every resume, so each row's configuration and listener are applied again;
     * setOnClickListener replaces the earlier listener rather than adding a second one.
     */
    override fun onResume() {
        super.onResume()
        // The row is built inline and only its view is passed on, together with the settings and
        // the subject and template resource ids.
        WizardUtil.sendEmail(
                Row(findViewById(R.id.problem_good_vibrations_interface))
                        .title(R.string.activity_wizard_problem_app_interface_title)
                        .icon(WizardActivity.MaterialIcon(GoogleMaterial.Icon.gmd_view_quilt, R.color.gv_blueLight))
                        .view,
                settings,
                R.string.activity_wizard_problem_app_interface_email_subject,
                R.string.activity_wizard_problem_app_interface_email_template)

        WizardUtil.sendEmail(
                Row(findViewById(R.id.problem_good_vibrations_feature))
                        .title(R.string.activity_wizard_problem_app_feature)
                        .icon(WizardActivity.MaterialIcon(GoogleMaterial.Icon.gmd_build, R.color.gv_blueLight))
                        .view,
                settings,
                R.string.activity_wizard_problem_app_feature_email_subject,
                R.string.activity_wizard_problem_app_feature_email_template)

        // Unlike the two rows above, this row also gets a description and handles its own click
        // instead of going through WizardUtil.
        Row(findViewById(R.id.problem_good_vibrations_memory))
                .title(R.string.activity_wizard_problem_app_memory_issue_title)
                .description(R.string.activity_wizard_problem_app_memory_issue_description)
                .icon(WizardActivity.MaterialIcon(GoogleMaterial.Icon.gmd_notifications_off, R.color.gv_blueLight))
                .view
                .setOnClickListener {
                    MaterialStyledDialog.Builder(this)
                            .setTitle(R.string.activity_wizard_problem_app_memory_issue_dialog_title)
                            .setDescription(R.string.activity_wizard_problem_app_memory_issue_dialog_description)
                            .setPositiveText(android.R.string.ok)
                            .setNeutral(R.string.activity_wizard_send, {
                                ContactMeUtil.contactMe(
                                        settings,
                                        R.string.activity_wizard_problem_app_memory_issue_email_subject,
                                        R.string.activity_wizard_problem_app_memory_issue_email_template)
                            })
                            .setHeaderColor(R.color.gv_blue)
                            .setIcon(MaterialIconUtil.invoke(GoogleMaterial.Icon.gmd_build, this))
                            .withDialogAnimation(true)
                            .withIconAnimation(false)
                            .show()
                }
    }

    /**
     * The companion is a GoTo bound to this activity's class.
     */
    companion object : GoTo(WizardProblemGoodVibrations::class)
}
