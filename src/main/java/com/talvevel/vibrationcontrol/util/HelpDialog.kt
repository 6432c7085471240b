/*
 * Shows a material-styled dialog that explains how to stop vibrations from a given source. It
 * offers OK and a neutral button that also sets a stored opt-out flag. Both buttons call the
 * caller's onDismiss. isEnabled reads that flag, and disable clears it.
 */
package com.talvevel.vibrationcontrol.util

import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.extensions.invoke
import com.talvevel.vibrationcontrol.util.extensions.dialog.setNeutral
import com.talvevel.vibrationcontrol.util.extensions.dialog.setPositive

object HelpDialog {
   /**
    * The app name is used directly as the source text in the dialog.
    */
   fun forApp(settings: Settings, appName: String, onDismiss: () -> Unit) {
      show(settings, appName, onDismiss)
   }

   /**
    * For notification-based types, the title is the source. PhoneRinging uses a fixed phone
    * string. Every other type formats its enum name into the SMS/MMS string.
    */
   fun show(settings: Settings, type: Event.Type, title: String, onDismiss: () -> Unit) {
      when {
         type.notificationBased -> forApp(settings, title, onDismiss)
         type == Event.Type.PhoneRinging -> show(settings, settings.context.getString(R.string.dialog_help_disable_vibrations_phone), onDismiss)
         else -> show(settings, settings.context.getString(R.string.dialog_help_disable_vibrations_sms_mms, type.name), onDismiss)
      }
   }

   fun show(settings: Settings, handlerSource: String, onDismiss: () -> Unit) {
      // The same source text is formatted into both the title and the description resources.
      MaterialStyledDialog.Builder(settings.context)
         .setTitle(settings.context.getString(R.string.dialog_help_disable_vibrations_title, handlerSource))
         .setDescription(settings.context.getString(R.string.dialog_help_disable_vibrations_description, handlerSource))
         .setPositive(android.R.string.ok) { onDismiss() }
         .setNeutral(R.string.dialog_help_disable_vibrations_block) {
            // The flag is stored before onDismiss is called.
            disable(settings)
            onDismiss()
         }
         .setHeaderColor(R.color.gv_blue)
         .setIcon(GoogleMaterial.Icon.gmd_vibration(settings.context))
         .withDialogAnimation(true)
         .withIconAnimation(false)
         .show()
   }


   /**
    * Returns true when the flag was never stored, so the dialog counts as enabled until disable
    * writes false.
    */
   fun isEnabled(settings: Settings) =
      settings.getBoolean(R.string.setting_dialog_help_disable_vibrations, true)

   fun disable(settings: Settings) {
      settings.setBoolean(R.string.setting_dialog_help_disable_vibrations, false)
   }
}
