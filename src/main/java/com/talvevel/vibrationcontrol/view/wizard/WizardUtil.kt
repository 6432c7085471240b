/*
 * Makes a view open a contact e-mail when clicked, built from a subject resource, a template
 * resource and string parameters.
 */
package com.talvevel.vibrationcontrol.view.wizard

import android.view.View

import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.ContactMeUtil
import com.talvevel.vibrationcontrol.util.Future
import com.talvevel.vibrationcontrol.util.Toast

object WizardUtil {
    fun sendEmail(view: View, settings: Settings, title: Int, template: Int, vararg parameters: String): Unit =
            view.setOnClickListener { ContactMeUtil.contactMe(settings, title, template, *parameters) }

    fun sendEmail(view: View, settings: Settings, title: Int, template: Int, parameters: Array<String>, toastText: Int): Unit =
            view.setOnClickListener {
                ContactMeUtil.contactMe(settings, title, template, *parameters)
                // The toast appears 1000 ms after each click, once the e-mail has been started.
                Future.delayed(1000L) { Toast.show(settings.context, toastText) }
            }
}
