/*
 * Builds a help and feedback screen in which each section of the layout becomes a row, with a
 * title, description and icon, linked to an action such as an email, a dialog or another wizard
 * screen. All rows are filled in onResume on views that onCreate inflated, using the lazily
 * created Settings and EventHandlers. Rows of the Row type fill a single view, RowWithSubRows adds
 * a header plus one sub-row per item from a list or a supplier, and SubRow adds one extra entry to
 * a sub_rows container. Icons are passed as MaterialIcon values, which are turned into drawables
 * only once a Context is supplied.
 */
package com.talvevel.vibrationcontrol.view.wizard

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.LinearLayout
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.iconics.IconicsDrawable
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.DisplayableHandler
import com.talvevel.vibrationcontrol.event.handler.EventHandlers
import com.talvevel.vibrationcontrol.purchases.AppIntegration
import com.talvevel.vibrationcontrol.purchases.GoodVibrationsBilling
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil
import com.talvevel.vibrationcontrol.util.extensions.activity.setupToolbar

/**
 * Every row is rebuilt on each resume, so values read from settings and handlers reflect what they
 * hold when the screen comes back to the front.
 */
class WizardActivity : AppCompatActivity() {

    /**
     * The companion inherits from GoTo, given this activity's class, so GoTo's members can be
     * called on WizardActivity itself.
     */
    companion object : GoTo(WizardActivity::class)

    /**
     * Lazy, so Settings gets this activity only on first use, in onResume after onCreate, and not
     * while the activity object is still being constructed.
     */
    val settings: Settings by lazy { Settings(this) }
    /**
     * Also lazy, and it reads settings when first used, so Settings is always created before
     * EventHandlers.
     */
    val handlers: EventHandlers by lazy { EventHandlers(settings) }

    /**
     * The layout must be set here before onResume runs, because every row looks up its view by id
     * in this layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wizard)
        setupToolbar()
    }

    /**
     * Rows are built in layout order, and each one finds its view by id, so a missing id in
     * activity_wizard would fail here rather than in onCreate.
     */
    override fun onResume() {
        super.onResume()

        // ---------------------------------------------
        // Problem with Good Vibrations
        // ---------------------------------------------
        Row(findViewById(R.id.problem_good_vibrations))
            .title(R.string.activity_wizard_problem_gv_title)
            .description(R.string.activity_wizard_problem_gv_description)
            .icon(resources.getDrawable(R.mipmap.ic_launcher))
            .view { WizardProblemGoodVibrations.attachLink(it) }

        // ---------------------------------------------
        // Crash
        // ---------------------------------------------
        if(settings.getBoolean(R.string.setting_log_crashed)) {
            // Only when the setting_log_crashed flag is true does this code make the crash row
            // visible and pass its view to sendEmail; when the flag is false, the row keeps
            // whatever visibility the layout gives it.
            WizardUtil.sendEmail(
                Row(findViewById(R.id.problem_crash))
                    .title(R.string.activity_wizard_problem_crash_title)
                    .description(R.string.activity_wizard_problem_crash_description)
                    .icon(MaterialIcon(GoogleMaterial.Icon.gmd_error, R.color.gv_red))
                    .view { it.visibility = View.VISIBLE }
                    .view,
                settings,
                R.string.activity_wizard_problem_crash_email_subject,
                R.string.activity_wizard_problem_crash_email_template
            )
        }

        // ---------------------------------------------
        // Problem with action
        // ---------------------------------------------
        RowWithSubRows<DisplayableHandler>(findViewById(R.id.problem_action), layoutInflater)
            .title(R.string.activity_wizard_problem_action_title)
            .description(R.string.activity_wizard_problem_action_description)
            .icon(MaterialIcon(GoogleMaterial.Icon.gmd_sms_failed, R.color.gv_blue))
            .top { WizardProblemHandlers.attachLink(it) }
            .subRows(
                { handlers.update().handlersForDisplay },
                { subRow, handler ->
                    subRow.title(handler.title)
                        .icon(handler.getIcon(this))
                        .view { WizardProblemHandler.attachLink(it, handler) }
                }
            )

        // ---------------------------------------------
        // Possible Improvement (add action integration)
        // ---------------------------------------------
        RowWithSubRows<AppIntegration>(findViewById(R.id.improve_integrations), layoutInflater)
            .title(R.string.activity_wizard_improve_integration_title)
            .description(R.string.activity_wizard_improve_integration_description)
            .icon(MaterialIcon(GoogleMaterial.Icon.gmd_input, R.color.gv_blue))
            .top { WizardImproveIntegrations.attachLink(it) }
            .subRows(
                GoodVibrationsBilling.appIntegrations,
                { subRow, info ->
                    WizardUtil.sendEmail(
                        subRow.title(info.displayName)
                            .icon(info.icon(this))
                            .view,
                        settings,
                        R.string.activity_wizard_improve_integration_email_subject,
                        R.string.activity_wizard_improve_integration_email_template,
                        arrayOf(info.displayName(this), info.packageName),
                        R.string.activity_wizard_improve_integration_email_instructions
                    )
                }
            )

        // This sub-row is added to the same sub_rows container that the integration list above
        // fills, and it is built after that list has been handed over.
        SubRow(findViewById<View>(R.id.improve_integrations).findViewById<LinearLayout>(R.id.sub_rows), layoutInflater)
            .title(R.string.activity_wizard_improve_translation_vote_integration_title)
            .icon(MaterialIcon(GoogleMaterial.Icon.gmd_check_box, R.color.gv_blue))
            .apply {
                // Inside apply, this is the SubRow, so the activity must be named as
                // this@WizardActivity to give vote a Context.
                view.setOnClickListener({ WizardImproveIntegrations.vote(this@WizardActivity) })
            }

        // A second extra entry in the integrations container, built after the vote entry.
        SubRow(findViewById<View>(R.id.improve_integrations).findViewById<LinearLayout>(R.id.sub_rows), layoutInflater)
            .title(R.string.activity_wizard_improve_translation_add_integration_title)
            .icon(MaterialIcon(GoogleMaterial.Icon.gmd_add_circle_outline, R.color.gv_blue))
            .apply {
                // Unlike vote, the add dialog receives the activity's Settings instead of the
                // activity, which also creates Settings if it was not yet used.
                view.setOnClickListener({ WizardImproveIntegrations.addDialog(this@WizardActivity.settings) })
            }

        // ---------------------------------------------
        // Possible Improvement (locale/translation)
        // ---------------------------------------------
        RowWithSubRows<String>(findViewById(R.id.improve_translation), layoutInflater)
            .title(R.string.activity_wizard_improve_translation_title)
            .description(R.string.activity_wizard_improve_translation_description)
            .icon(MaterialIcon(GoogleMaterial.Icon.gmd_text_fields, R.color.gv_blue))
            .top { WizardLanguages.attachLink(it) }
            .subRows(
                WizardLanguages.all,
                { subRow, lang ->
                    subRow.title(lang)
                        .icon(MaterialIcon(GoogleMaterial.Icon.gmd_language, R.color.gv_blueLight))
                        .view { WizardLanguage.attachLink(it, lang) }
                }
            )
        // An extra entry after the per-language sub-rows, which uses the same container lookup
        // pattern as the integration section.
        SubRow(findViewById<View>(R.id.improve_translation).findViewById<LinearLayout>(R.id.sub_rows), layoutInflater)
            .title(R.string.activity_wizard_improve_translation_add_language_title)
            .icon(MaterialIcon(GoogleMaterial.Icon.gmd_add_circle_outline, R.color.gv_blue))
            .apply {
                // This works the same way as the integration add entry: the click opens
                // WizardLanguages' dialog with the shared Settings.
                view.setOnClickListener({ WizardLanguages.addDialog(this@WizardActivity.settings) })
            }

        // ---------------------------------------------
        // Refund
        // ---------------------------------------------
        Row(findViewById(R.id.refund))
            .title(R.string.activity_wizard_refund_title)
            .description(R.string.activity_wizard_refund_description)
            .icon(MaterialIcon(GoogleMaterial.Icon.gmd_money_off, R.color.gv_gray))
            .view { WizardPurchases.attachLink(it) }

        // ---------------------------------------------
        // Suggestion
        // ---------------------------------------------
        WizardUtil.sendEmail(
            Row(findViewById(R.id.suggestion))
                .title(R.string.activity_wizard_suggestion_title)
                .description(R.string.activity_wizard_suggestion_description)
                .icon(MaterialIcon(GoogleMaterial.Icon.gmd_lightbulb_outline, R.color.gv_green))
                .view,
            settings,
            R.string.activity_wizard_suggestion_email_subject,
            R.string.activity_wizard_suggestion_email_template
        )

        // ---------------------------------------------
        // Question
        // ---------------------------------------------
        WizardUtil.sendEmail(
            Row(findViewById(R.id.question))
                .title(R.string.activity_wizard_question_title)
                .description(R.string.activity_wizard_question_description)
                .icon(MaterialIcon(GoogleMaterial.Icon.gmd_live_help, R.color.gv_green))
                .view,
            settings,
            R.string.activity_wizard_question_email_subject,
            R.string.activity_wizard_question_email_template
        )
    }

    /**
     * Holds an icon and a color resource id without a Context, so rows can be described before a
     * Context is available, and as a data class two instances with the same icon and color are
     * equal.
     */
    data class MaterialIcon(val icon: GoogleMaterial.Icon, val colorRes: Int) {
        /**
         * The operator lets an instance be called like a function, so icon(context) resolves the
         * color and builds the drawable only at that point.
         */
        operator fun invoke(context: Context): IconicsDrawable {
            return MaterialIconUtil.colorRes(icon, colorRes, context)
        }
    }

}
