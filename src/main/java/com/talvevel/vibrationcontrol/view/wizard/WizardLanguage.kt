/*
 * Shows a feedback screen for one translation. The screen gets the language's display name through
 * its launching intent. Callers open it with go or attachLink in the companion, which store that
 * name under key. The activity reads the name lazily and, on every resume, sets up three rows.
 * Each row hands WizardUtil.sendEmail its own subject, the shared template and that name.
 */
package com.talvevel.vibrationcontrol.view.wizard

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.extensions.activity.setupToolbar
import com.talvevel.vibrationcontrol.util.extensions.intent.put
import com.talvevel.vibrationcontrol.view.wizard.WizardActivity.MaterialIcon

class WizardLanguage: AppCompatActivity() {
    companion object: CustomGoTo(WizardLanguage::class) {
        // Intent extra holding the display name of the language to improve
        private var key = "language"

        /**
         * Builds the base intent for this activity from c, adds the language name under key and
         * then launches it through the inherited go overload that takes an intent.
         */
        fun go(c: Context, language: String) { go(c, intent(c).put(key, language)) }

        fun attachLink(view: View, language: String) {
            // The launch is deferred to the lambda, which captures language, so attaching the link
            // starts nothing and each linked view later opens this screen for the name it was
            // given.
            attachLink(view, { go(this, language) })
        }
    }

    val settings by lazy { Settings(this) }
    /**
     * Read on first access, when the intent is available; getStringExtra returns null if the extra
     * is missing, for example when the activity is started without go(c, language), and that null
     * is then passed to every sendEmail call below.
     */
    val language by lazy { intent.getStringExtra(key) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wizard_language)
        setupToolbar()
    }

    /**
     * Rows are configured here rather than in onCreate, so their text, icons and email handlers
     * are applied again each time the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()

        // The three blocks differ only in layout id, texts, icon and email subject; they share the
        // template and language, so a new feedback category needs one more block of this shape
        // with its own view id.
        WizardUtil.sendEmail(Row(findViewById<View>(R.id.language_incorrect_translation))
                .title(R.string.activity_wizard_improve_translation_correction_title)
                .description(R.string.activity_wizard_improve_translation_correction_description)
                .icon(MaterialIcon(GoogleMaterial.Icon.gmd_format_color_text, R.color.gv_orangeLight))
                .view,
                settings,
                R.string.activity_wizard_improve_translation_correction_email_subject,
                R.string.activity_wizard_improve_translation_email_template,
                language)

        WizardUtil.sendEmail(Row(findViewById<View>(R.id.language_spelling_grammar))
                .title(R.string.activity_wizard_improve_translation_spelling_grammar_title)
                .description(R.string.activity_wizard_improve_translation_spelling_grammar_description)
                .icon(MaterialIcon(GoogleMaterial.Icon.gmd_text_format, R.color.gv_orangeLight))
                .view,
                settings,
                R.string.activity_wizard_improve_translation_spelling_grammar_email_subject,
                R.string.activity_wizard_improve_translation_email_template,
                language)

        WizardUtil.sendEmail(Row(findViewById<View>(R.id.language_readability))
                .title(R.string.activity_wizard_improve_translation_readability_title)
                .description(R.string.activity_wizard_improve_translation_readability_description)
                .icon(MaterialIcon(GoogleMaterial.Icon.gmd_wrap_text, R.color.gv_orangeLight))
                .view,
                settings,
                R.string.activity_wizard_improve_translation_readability_email_subject,
                R.string.activity_wizard_improve_translation_email_template,
                language)
    }
}
