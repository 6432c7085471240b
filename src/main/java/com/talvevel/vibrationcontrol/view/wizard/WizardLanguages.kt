/*
 * Lists the supported languages, each named in its own language, and routes feedback about them.
 * Tapping a language row opens WizardLanguage with that native name. The add row opens a dialog
 * whose typed text is mailed through ContactMeUtil. The Locale constants in the companion supply
 * both the all list and the row titles, and the rows are set up again on each resume.
 */
package com.talvevel.vibrationcontrol.view.wizard

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.EditText
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.ContactMeUtil
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil
import com.talvevel.vibrationcontrol.util.extensions.activity.setupToolbar
import com.talvevel.vibrationcontrol.util.extensions.dialog.setPositive
import com.talvevel.vibrationcontrol.view.wizard.WizardActivity.MaterialIcon
import java.util.Locale

class WizardLanguages: AppCompatActivity() {
    companion object: GoTo(WizardLanguages::class) {
        /**
         * Only a language code is set, so display names have no country part; adding a language
         * takes a constant here, an entry in all and a pair in onResume with its layout id.
         */
        val EN = Locale("en")
        val DE = Locale("de")
        val NL = Locale("nl")

        /**
         * Each name is rendered in its own locale, e.g. DE gives "Deutsch" rather than "German",
         * whatever the device language is.
         */
        val all = listOf(EN, DE, NL).map {
            it.getDisplayLanguage(it)
        }

        /**
         * Takes Settings instead of a Context because both the dialog and its text field are built
         * from settings.context.
         */
        fun addDialog(settings: Settings) {
            // The field is created before the builder so the positive-button lambda can read it
            // when tapped; its text is trimmed, so " Swedish " is sent as "Swedish", and an empty
            // field still sends an empty string.
            val edit = EditText(settings.context)
            MaterialStyledDialog.Builder(settings.context)
                    .setTitle(R.string.activity_wizard_improve_translation_add_language_title)
                    .setDescription(R.string.activity_wizard_improve_translation_add_language_description)
                    .setPositive(R.string.activity_wizard_send) { _ ->
                        ContactMeUtil.contactMe(settings,
                                R.string.activity_wizard_improve_translation_add_language_email_subject,
                                R.string.activity_wizard_improve_translation_add_language_email_template,
                                edit.text.toString().trim()
                        )
                    }
                    .setNegativeText(android.R.string.cancel)
                    .setHeaderColor(R.color.gv_blue)
                    .setIcon(MaterialIconUtil(GoogleMaterial.Icon.gmd_add_circle_outline, settings.context))
                    .withDialogAnimation(true)
                    .withIconAnimation(false)
                    .setCustomView(edit)
                    .show()
        }
    }

    val settings by lazy { Settings(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wizard_languages)
        setupToolbar()
    }

    override fun onResume() {
        super.onResume()

        // map is used only to configure each row, and its resulting list is dropped. The title and
        // the link both use the locale's native name, so WizardLanguage receives e.g. "Nederlands"
        // as its language extra.
        listOf(
                EN to findViewById<View>(R.id.language_en),
                DE to findViewById<View>(R.id.language_de),
                NL to findViewById<View>(R.id.language_nl)
        ).map { pair ->
            Row(pair.second)
                    .title(pair.first.getDisplayLanguage(pair.first))
                    .icon(MaterialIcon(GoogleMaterial.Icon.gmd_language, R.color.gv_gray))
                    .view({ WizardLanguage.attachLink(it, pair.first.getDisplayLanguage(pair.first)) })
        }

        // Unlike the language rows, this row gets a plain click listener instead of a link, and it
        // opens the dialog with settings, which is built from this activity.
        Row(findViewById<View>(R.id.language_add))
                .title(R.string.activity_wizard_improve_translation_add_language_title)
                .description(R.string.activity_wizard_improve_translation_add_language_description)
                .icon(MaterialIcon(GoogleMaterial.Icon.gmd_add_circle_outline, R.color.gv_blue))
                .view.setOnClickListener { addDialog(settings) }
    }
}
