/*
 * Robolectric tests of the help wizard. From the main wizard screen, each row either opens its
 * follow-up page or hands a prefilled e-mail to the app chooser. The language, integration and
 * per-handler problem pages are then launched with the intents the wizard recorded. sentEmail
 * unwraps the chooser intent and checks the recipient, subject and body. tap clicks a view and
 * idles the looper so its effects land. The handler test stores an app sub-handler and an enabled
 * WhatsApp handler, each with a cooldown of 5, then drives each handler's problem page.
 */
package com.talvevel.vibrationcontrol.view.wizard

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.afollestad.materialdialogs.DialogAction
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.handler.AppsEventHandler
import com.talvevel.vibrationcontrol.event.handler.WhatsAppEventHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.AppSubHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandlerData
import com.talvevel.vibrationcontrol.pattern.Pattern
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.view.*
import com.talvevel.vibrationcontrol.view.handler.WhatsAppEventHandlerEditActivity
import com.talvevel.vibrationcontrol.view.handler.subhandler.AppHandlerEditActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The e-mail the last tap handed to the app chooser, addressed to the feedback address; checks its subject and message. */
fun sentEmail(subject: String, message: String) {
    // The tap must have started a chooser whose EXTRA_INTENT is the ACTION_SEND mail.
    val chooser = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals(Intent.ACTION_SEND, mail.action)
    // Exactly one recipient is expected: the feedback address from the app's strings.
    assertEquals(listOf(str(R.string.feedback_email)), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
    assertEquals(subject, mail.getStringExtra(Intent.EXTRA_SUBJECT))
    // The body is checked by containment, so message needs to be only part of it. The full text is
    // the failure message, which shows what was sent.
    assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains(message))
}

fun Activity.tap(id: Int) {
    findViewById<View>(id).performClick()
    // Idles after the click so work the click posted, such as starting an activity or showing a
    // dialog, has run before the caller checks.
    idle()
}

@RunWith(RobolectricTestRunner::class)
class WizardTest {
    private val toast get() = ShadowToast.getTextOfLatestToast()

    @Before
    fun start() = quietStart()

    /**
     * Returns the sub_rows group inside the row with the given id.
     */
    private fun Activity.subRows(id: Int) = findViewById<View>(id).findViewById<ViewGroup>(R.id.sub_rows)

    private fun typeAndSend(text: String) {
        // Exactly one EditText must be in the dialog's custom view; single() throws otherwise.
        dialog!!.customView!!.views(EditText::class.java).single().setText(text)
        dialog!!.click(DialogAction.POSITIVE)
    }

    @Test
    fun eachRowOpensItsPageOrAFilledEmail() {
        // Written before the wizard launches, so the screen is created with it.
        settings.setBoolean(R.string.setting_log_crashed, true)
        val wizard = launch(WizardActivity::class.java).get()
        mapOf(R.id.problem_good_vibrations to WizardProblemGoodVibrations::class.java, R.id.refund to WizardPurchases::class.java).forEach { (row, page) ->
            wizard.tap(row)
            assertEquals(page.name, wizard.next())
        }
        // These three rows open their page only through their top_row child, not through a click
        // on the row itself.
        mapOf(R.id.problem_action to WizardProblemHandlers::class.java, R.id.improve_integrations to WizardImproveIntegrations::class.java,
                R.id.improve_translation to WizardLanguages::class.java).forEach { (row, page) ->
            wizard.findViewById<View>(row).findViewById<View>(R.id.top_row).performClick()
            assertEquals(page.name, wizard.next())
        }

        wizard.tap(R.id.problem_crash)
        sentEmail(str(R.string.activity_wizard_problem_crash_email_subject), str(R.string.activity_wizard_problem_crash_email_template))
        wizard.tap(R.id.suggestion)
        sentEmail(str(R.string.activity_wizard_suggestion_email_subject), str(R.string.activity_wizard_suggestion_email_template))

        val languages = wizard.subRows(R.id.improve_translation)
        // Three language rows are followed by the add-language row, so child 1 is "Deutsch" and
        // child 3 is the add row.
        assertEquals(listOf("English", "Deutsch", "Nederlands", str(R.string.activity_wizard_improve_translation_add_language_title)),
                languages.texts())
        languages.getChildAt(1).performClick()
        // Launches the language page with the intent the wizard recorded, so the page gets the
        // extras the wizard put there.
        val language = launch(WizardLanguage::class.java, shadowOf(wizard).nextStartedActivity).get()
        language.tap(R.id.language_readability)
        sentEmail(str(R.string.activity_wizard_improve_translation_readability_email_subject, "Deutsch"),
                str(R.string.activity_wizard_improve_translation_email_template, "Deutsch"))
        languages.getChildAt(3).performClick()
        // The input has surrounding spaces, yet the mail expects "Esperanto", so the name must be
        // trimmed before use.
        typeAndSend(" Esperanto ")
        sentEmail(str(R.string.activity_wizard_improve_translation_add_language_email_subject, "Esperanto"),
                str(R.string.activity_wizard_improve_translation_add_language_email_template, "Esperanto"))
    }

    @Test
    fun integrationsPageMailsAboutTheIntegrationThenSaysWhatToWrite() {
        val page = launch(WizardImproveIntegrations::class.java).get()
        // childCount only counts attached rows, so the list is laid out before it is read.
        val list = page.findViewById<RecyclerView>(R.id.pattern_list).apply { relayout() }
        // Exactly one integration row is expected, and its texts must include WhatsApp's display
        // name.
        assertEquals(1, list.childCount)
        val whatsApp = Event.Type.WhatsApp.integration!!.displayName(app)
        assertTrue(list.getChildAt(0).texts().contains(whatsApp))
        list.getChildAt(0).performClick()
        // The template takes the integration's name and its package, "com.whatsapp".
        sentEmail(str(R.string.activity_wizard_improve_integration_email_subject, whatsApp),
                str(R.string.activity_wizard_improve_integration_email_template, whatsApp, "com.whatsapp"))
        // Idles so the toast posted after the mail has been shown before the toast text is read.
        idle()
        assertEquals(str(R.string.activity_wizard_improve_integration_email_instructions), toast)
    }

    /**
     * cooldown and ringtoneOn are functions, so each call reads the settings again after the page
     * has changed them. type matches the "type" extra of the intents collected below.
     */
    private class Case(val type: String, val cooldown: () -> Int?, val ringtoneOn: () -> Boolean, val editor: Class<*>)

    @Test
    fun eachHandlersProblemPageRaisesItsCooldownOrTurnsItsRingtoneOn() {
        /**
         * Both handlers start with a cooldown of 5, so the 15 expected later shows that the page
         * raised it.
         */
        AppSubHandler.editor(settings, AppSubHandler("com.example.mail", "Mail", SubHandlerData.empty())).apply {
            pattern = Pattern(longArrayOf(100))
            cooldown = Option.Some(5)
        }
        WhatsAppEventHandler.editor(settings).apply { enabled = true; pattern = Pattern(longArrayOf(200)); cooldown = Option.Some(5) }
        val wizard = launch(WizardActivity::class.java).get()
        val rows = wizard.subRows(R.id.problem_action)
        /**
         * Clicks each sub row in turn and keys each started intent by its "type" extra; if two
         * intents share a type, the later one is kept.
         */
        val pages = (0 until rows.childCount).map { rows.getChildAt(it).performClick(); shadowOf(wizard).nextStartedActivity }
                .associateBy { it.getStringExtra("type") }

        listOf(Case("App", { AppsEventHandler.editor(settings).subHandlers.single().data.cooldown },
                        { AppsEventHandler.editor(settings).subHandlers.single().data.ringtone?.enabled == true }, AppHandlerEditActivity::class.java),
                Case("WhatsApp", { WhatsAppEventHandler.editor(settings).cooldown.nullable },
                        { WhatsAppEventHandler.editor(settings).ringtoneEnabled }, WhatsAppEventHandlerEditActivity::class.java)
        ).forEach { case ->
            val page = launch(WizardProblemHandler::class.java, pages.getValue(case.type)).get()
            // The page must stay open, which shows it accepted the intent for this handler type.
            assertFalse(case.type, page.isFinishing)
            page.tap(R.id.problem_handler_multiple_vibrations)
            // The multiple-vibrations answer moves the cooldown from 5 to 15, shows a short
            // instruction and then opens the handler's editor.
            assertEquals(15, case.cooldown())
            assertEquals(str(R.string.activity_wizard_problem_action_multiple_correct_vibrations_short_instruction), toast)
            assertEquals(case.editor.name, page.next())

            // The ringtone starts off, so the check after the dialogs shows that the
            // wrong-vibration flow turned it on.
            assertFalse(case.ringtoneOn())
            page.tap(R.id.problem_handler_wrong_vibration)
            // Three positive answers walk the chain of dialogs to the end; only then is the
            // ringtone on and the editor opened.
            repeat(3) { dialog!!.click(DialogAction.POSITIVE) }
            assertTrue(case.type, case.ringtoneOn())
            assertEquals(case.editor.name, page.next())

            page.tap(R.id.problem_handler_no_vibration)
            // The no-vibration answer leads to the status screen instead of an editor.
            assertEquals(StatusScreenActivity::class.java.name, page.next())
            page.tap(R.id.problem_handler_wrong_vibration)
            // Here a positive answer followed by a negative one leads to the other-problem e-mail,
            // with the handler's title in both the subject and the body.
            dialog!!.click(DialogAction.POSITIVE)
            dialog!!.click(DialogAction.NEGATIVE)
            val title = page.handler!!.title
            sentEmail(str(R.string.activity_wizard_problem_action_other_email_subject, title),
                    str(R.string.activity_wizard_problem_action_other_email_template, title))
        }
    }
}
