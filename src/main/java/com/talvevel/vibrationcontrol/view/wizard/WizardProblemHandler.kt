/*
 * Offers fixes for a problem with one event handler, picked by the handler type name and the
 * optional package name in the launch intent. All editors are built lazily from those two extras.
 * For App events the cooldown and ringtone editors come from the sub-handler whose package name
 * matches. For other types the handler's own editor fills both roles. onResume wires each problem
 * row to an action, and several actions change a setting through an editor and then open that
 * handler's edit screen through goToHandler. The "wrong vibration" row starts a chain of yes/no
 * dialogs that ends in enabling the ringtone, a help dialog or a contact email.
 */
package com.talvevel.vibrationcontrol.view.wizard

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.handler.DisplayableHandler
import com.talvevel.vibrationcontrol.event.handler.EventHandler
import com.talvevel.vibrationcontrol.event.handler.EventHandlers
import com.talvevel.vibrationcontrol.event.handler.configuration.CooldownEditor
import com.talvevel.vibrationcontrol.event.handler.configuration.EventHandlerEditor
import com.talvevel.vibrationcontrol.event.handler.configuration.RingtoneEditor
import com.talvevel.vibrationcontrol.event.handler.configuration.SubHandlerEditor
import com.talvevel.vibrationcontrol.event.handler.subhandler.AppSubHandler
import com.talvevel.vibrationcontrol.event.handler.util.HasPackageName
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.ContactMeUtil
import com.talvevel.vibrationcontrol.util.HelpDialog
import com.talvevel.vibrationcontrol.util.Toast
import com.talvevel.vibrationcontrol.util.extensions.invoke
import com.talvevel.vibrationcontrol.util.extensions.activity.setupToolbar
import com.talvevel.vibrationcontrol.util.extensions.dialog.setNegative
import com.talvevel.vibrationcontrol.util.extensions.dialog.setPositive
import com.talvevel.vibrationcontrol.util.extensions.intent.put
import com.talvevel.vibrationcontrol.view.StatusScreenActivity
import com.talvevel.vibrationcontrol.view.handler.PhoneRingingEventHandlerEditActivity
import com.talvevel.vibrationcontrol.view.handler.WhatsAppEventHandlerEditActivity
import com.talvevel.vibrationcontrol.view.handler.subhandler.AppHandlerEditActivity

class WizardProblemHandler : AppCompatActivity() {

    val settings: Settings by lazy {
        Settings(this)
    }

    /**
     * Parsed with valueOf, so a name that matches no Event.Type constant throws, while a missing
     * extra gives null.
     */
    val eventHandlerType : Event.Type? by lazy {
        intent.getStringExtra(type)?.let {  Event.Type.valueOf(it) }
    }

    /**
     * go always stores a string here, an empty one when the handler has no package name, so this
     * is null only when the activity is started some other way.
     */
    val eventHandlerPackageName : String? by lazy {
        intent.getStringExtra(Companion.packageName)
    }

    /**
     * Both the editor and the loaded handler config depend on the type, so both are null when the
     * type extra is missing.
     */
    val handlerEditor : EventHandlerEditor<*>? by lazy {
        eventHandlerType?.let { EventHandlers.editorByType(settings, it) }
    }

    /**
     * Read for its title and type by the email, help and contact actions.
     */
    val handler : EventHandler<*, *>? by lazy {
        eventHandlerType?.let {
            EventHandlers.configByType(it)?.load(settings)
        }
    }

    /**
     * Only for App events with a package name: takes the first sub-handler whose packageName
     * equals the extra and wraps it in its own editor. The result is null when none matches, for
     * example when the extra is an empty string.
     */
    val appSubHandlerEditor: SubHandlerEditor<*, AppSubHandler>? by lazy {
        if(eventHandlerType == Event.Type.App && eventHandlerPackageName != null) {
            (handlerEditor as EventHandlerEditor<AppSubHandler>).subHandlers.firstOrNull {
                it.packageName == eventHandlerPackageName
            }?.let {
                (handlerEditor as EventHandlerEditor<AppSubHandler>).subHandler(it)
            }
        } else null
    }

    /**
     * App cooldowns live on the matched sub-handler, so this can be null. Other types cast the
     * top-level editor directly.
     */
    val cooldownEditor: CooldownEditor? by lazy {
        if(eventHandlerType == Event.Type.App) {
            appSubHandlerEditor as CooldownEditor?
        } else {
            handlerEditor as CooldownEditor
        }
    }

    /**
     * Follows the same split as cooldownEditor, so the ringtone change in soundDisabledDialog
     * lands on the same object whose cooldown the rows edit.
     */
    val ringtoneEditor: RingtoneEditor? by lazy {
        if(eventHandlerType == Event.Type.App) {
            appSubHandlerEditor as RingtoneEditor?
        } else {
            handlerEditor as RingtoneEditor
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wizard_problem_handler)
        setupToolbar()
    }

    override fun onResume() {
        super.onResume()

        // A null cooldown editor means the extras matched no handler or sub-handler. Both raw
        // extras are logged before the activity finishes.
        cooldownEditor ?: run {
            Log.w(this.javaClass.simpleName, "Received type ${intent.getStringExtra(type)} and packageName ${intent.getStringExtra(Companion.packageName)}, no matching handler found.")
            finish()
        }

        // This row only links to the status screen; nothing in the settings is changed here.
        Row(findViewById(R.id.problem_handler_no_vibration))
                .title(R.string.activity_wizard_problem_action_no_vibration_title)
                .description(R.string.activity_wizard_problem_action_no_vibration_description)
                .icon(WizardActivity.MaterialIcon(GoogleMaterial.Icon.gmd_phonelink_erase, R.color.gv_redLight))
                .view {
                    StatusScreenActivity.attachLink(it)
                }

        // The vibration intensity row just repeats its own title and description in an information
        // dialog with a single OK button.
        Row(findViewById(R.id.problem_handler_vibration_intensity))
                .title(R.string.activity_wizard_problem_action_vibration_intensity_title)
                .description(R.string.activity_wizard_problem_action_vibration_intensity_description)
                .icon(WizardActivity.MaterialIcon(GoogleMaterial.Icon.gmd_phonelink_lock, R.color.gv_grayLight))
                .view.setOnClickListener {
                    MaterialStyledDialog.Builder(this)
                            .setTitle(R.string.activity_wizard_problem_action_vibration_intensity_title)
                            .setDescription(R.string.activity_wizard_problem_action_vibration_intensity_description)
                            .setPositiveText(android.R.string.ok)
                            .setHeaderColor(R.color.gv_grayLight)
                            .setIcon(GoogleMaterial.Icon.gmd_phonelink_lock.invoke(this))
                            .withDialogAnimation(true)
                            .withIconAnimation(false)
                            .show()
                }

        Row(findViewById(R.id.problem_handler_multiple_vibrations))
                .title(R.string.activity_wizard_problem_action_multiple_correct_vibrations_short_title)
                .description(R.string.activity_wizard_problem_action_multiple_correct_vibrations_short_description)
                .icon(WizardActivity.MaterialIcon(GoogleMaterial.Icon.gmd_timelapse, R.color.gv_orangeLight))
                .view.setOnClickListener {
                    // Raises the cooldown by 10, passing the type's minimum cooldown as the second
                    // argument. It then shows the instruction toast and opens the handler's edit
                    // screen so the user can see the new value.
                    cooldownEditor!!.increase(10, eventHandlerType?.minimumCooldownSeconds)
                    Toast.show(this, R.string.activity_wizard_problem_action_multiple_correct_vibrations_short_instruction)
                    goToHandler()
                }

        Row(findViewById(R.id.problem_handler_wrong_vibration))
                .title(R.string.activity_wizard_problem_action_wrong_vibration_title)
                .description(R.string.activity_wizard_problem_action_wrong_vibration_description)
                .icon(WizardActivity.MaterialIcon(GoogleMaterial.Icon.gmd_vibration, R.color.gv_orangeLight))
                .view.setOnClickListener {
                    // Starts the three-step question chain that begins in vibrationDisabledDialog.
                    vibrationDisabledDialog()
                }

        val otherView = Row(findViewById(R.id.problem_handler_other))
                .title(R.string.activity_wizard_problem_action_other_title)
                .description(R.string.activity_wizard_problem_action_other_description)
                .icon(WizardActivity.MaterialIcon(GoogleMaterial.Icon.gmd_live_help, R.color.gv_blue))
                .view
        // The "other" row opens a prefilled email whose template receives the handler's title.
        WizardUtil.sendEmail(otherView, settings, R.string.activity_wizard_problem_action_other_email_subject, R.string.activity_wizard_problem_action_other_email_template, handler!!.title)

    }

    /**
     * First step of the chain. Yes moves on to soundQuestionDialog. No shows the help dialog for
     * this handler's type and title with an empty callback, so the chain ends there.
     */
    fun vibrationDisabledDialog() {
        MaterialStyledDialog.Builder(this)
                .setTitle(R.string.activity_wizard_problem_action_wrong_vibration_dialog_app_vibration_title)
                .setDescription("  ")
                .setPositive(R.string.activity_wizard_yes) {
                    soundQuestionDialog()
                }.setNegative(R.string.activity_wizard_no) {
                    HelpDialog.show(settings, handler!!.type, handler!!.title) {
                        // Do nothing
                    }
                }
                .setHeaderColor(R.color.gv_blue)
                .setIcon(GoogleMaterial.Icon.gmd_vibration.invoke(this))
                .withDialogAnimation(true)
                .withIconAnimation(false)
                .show()
    }

    /**
     * Second step. Yes moves on to soundDisabledDialog. No sends the same contact email as the
     * "other" row.
     */
    fun soundQuestionDialog() {
        MaterialStyledDialog.Builder(this)
                .setTitle(R.string.activity_wizard_problem_action_wrong_vibration_dialog_app_sound_title)
                .setDescription("  ")
                .setPositive(R.string.activity_wizard_yes) {
                    soundDisabledDialog()
                }.setNegative(R.string.activity_wizard_no) {
                    ContactMeUtil.contactMe(settings, R.string.activity_wizard_problem_action_other_email_subject, R.string.activity_wizard_problem_action_other_email_template, handler!!.title)
                }
                .setHeaderColor(R.color.gv_blue)
                .setIcon(GoogleMaterial.Icon.gmd_vibration.invoke(this))
                .withDialogAnimation(true)
                .withIconAnimation(false)
                .show()
    }

    /**
     * Third step. Yes enables the ringtone on the matching editor and opens the edit screen. No
     * falls back to the contact email.
     */
    fun soundDisabledDialog() {
        MaterialStyledDialog.Builder(this)
                .setTitle(R.string.activity_wizard_problem_action_wrong_vibration_dialog_app_sound_description)
                .setDescription("  ")
                .setPositive(R.string.activity_wizard_yes) {
                    ringtoneEditor!!.ringtoneEnabled = true
                    goToHandler()
                }.setNegative(R.string.activity_wizard_no) {
                    ContactMeUtil.contactMe(settings, R.string.activity_wizard_problem_action_other_email_subject, R.string.activity_wizard_problem_action_other_email_template, handler!!.title)
                }
                .setHeaderColor(R.color.gv_blue)
                .setIcon(GoogleMaterial.Icon.gmd_vibration.invoke(this))
                .withDialogAnimation(true)
                .withIconAnimation(false)
                .show()
    }

    /**
     * Opens the edit screen for the current type. App needs both the package name and the
     * sub-handler editor, whose title custom field is passed along. PhoneStoppedRinging has no
     * screen, so nothing opens for it.
     */
    fun goToHandler() {
        when(eventHandlerType!!) {
            Event.Type.App -> eventHandlerPackageName?.let { packageName ->
                AppHandlerEditActivity.goToApp(this, packageName, appSubHandlerEditor!!.getCustomField { it.title })
            }
            Event.Type.PhoneRinging -> PhoneRingingEventHandlerEditActivity.go(this)
            Event.Type.PhoneStoppedRinging -> {}
            Event.Type.WhatsApp -> WhatsAppEventHandlerEditActivity.go(this)
        }
    }

    /**
     * The companion holds the extra keys, which the lazy properties above read, plus entry points
     * that fill them.
     */
    companion object : CustomGoTo(WizardProblemHandler::class) {
        private var type: String = "type"
        private var packageName: String = "packageName"

        fun go(c: Context, handler: DisplayableHandler) {
            // Writes the type's enum name, which eventHandlerType parses back with valueOf.
            // Handlers that do not implement HasPackageName get an empty package name.
            go(c, intent(c).put(type, handler.type.name).put(packageName, (handler as? HasPackageName)?.packageName ?: ""))
        }

        /**
         * Makes the view open this wizard for the given handler, using the view's own context to
         * start it.
         */
        fun attachLink(view: View, handler: DisplayableHandler) {
            attachLink(view) {
                WizardProblemHandler.go(view.context, handler)
            }
        }
    }
}
