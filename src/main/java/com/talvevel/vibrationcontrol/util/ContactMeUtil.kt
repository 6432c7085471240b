/*
 * Opens the user's choice of mail app with a feedback message filled in: the recipient and subject
 * come from string resources. The body puts a block of diagnostics ahead of the user's formatted
 * message, covering the device, the app's package, service status, granted permissions and
 * configured handlers. contactMe builds the send intent and hands the body to text, which gathers
 * the diagnostics and lays them out as Markdown-style list lines.
 */
package com.talvevel.vibrationcontrol.util

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.support.annotation.StringRes

import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.EventHandlers
import com.talvevel.vibrationcontrol.services.GoodVibrationsEnabled
import com.talvevel.vibrationcontrol.services.GoodVibrationsNotificationListenerService
import com.talvevel.vibrationcontrol.storage.Settings

object ContactMeUtil {
    private val newLine = "\n"
    /**
     * Starts each list item on a new line, indented two spaces with a dash; ["A","B"] joined with
     * this as prefix and separator gives "\n  - A\n  - B".
     */
    private val newItem = newLine + "  - "

    fun contactMe(settings: Settings, @StringRes title: Int, @StringRes template: Int, vararg parameters: String) {
        val contact = Intent(Intent.ACTION_SEND)
        contact.type = "plain/text"
        contact.putExtra(Intent.EXTRA_EMAIL, arrayOf(settings.context.getString(R.string.feedback_email)))
        // The same parameters fill both the subject resource and the body template.
        contact.putExtra(Intent.EXTRA_SUBJECT, settings.context.getString(title, *parameters))
        contact.putExtra(Intent.EXTRA_TEXT, text(settings, template, parameters))
        // Wrapping the intent in a chooser makes the user pick the app each time instead of
        // sending through a default.
        settings.context
            .startActivity(Intent.createChooser(contact, settings.context.getString(R.string.feedback_select_app)))
    }

    @SuppressLint("NewApi")
    private fun text(settings: Settings, @StringRes template: Int, parameters: Array<out String>): String {
        val model = Build.MODEL
        // When no package info is returned, the whole version section becomes an empty string;
        // otherwise it adds version name and code, last update time and one indented item per
        // service name.
        val version = VersionHelper.getPackageInfo(settings.context, true)
            .map {
                "$newLine- Version: `${it.versionName} (${it.versionCode})`" +
                        "$newLine- Last Update: ${it.lastUpdateTime}" +
                        "$newLine- Services: ${it.services.map { it.name }.joinToString(prefix = newItem, separator = newItem)}\n"
        }.getOrElse("")

        val enabled = GoodVibrationsEnabled.isEnabled(settings)
        val notificationEnabled = GoodVibrationsNotificationListenerService.isPermissionGiven(settings)
        val running = GoodVibrationsNotificationListenerService.isRunning(settings)
        val crashed = settings.getBoolean(R.string.setting_log_crashed)
        // An empty permission list still gets the prefix and postfix, giving a lone "  - " item
        // followed by a line break.
        val permissions = Permissions.grantedPermissions(settings).joinToString(
            prefix = newItem,
            separator = newItem,
            postfix = newLine
        )
        // Each handler is wrapped in triple backticks; handlers ["a","b"] give "\n  - ```a```\n  -
        // ```b```\n".
        val handlers = EventHandlers(settings).handlersForDisplay.joinToString(
            prefix = "$newItem```",
            separator = "```$newItem```",
            postfix = "```$newLine"
        )
        // The message template is formatted last, below a dashed rule, so the diagnostics always
        // come first in the body.
        return "$newLine" +
                "# Technical data for developer$newLine$newLine" +
                "- Device: `$model`$newLine$version" +
                "$newLine- Enabled: $enabled$newLine" +
                "- Notification Listener Enabled: $notificationEnabled$newLine" +
                "- Running: $running$newLine" +
                "- Crashed: $crashed$newLine" +
                "- Permissions: $permissions$newLine" +
                "- Handlers: $handlers$newLine" +
                "$newLine" +
                "--------------------------------------------------------------------------" +
                "$newLine" +
                "# Message content" +
                "$newLine$newLine${settings.context.getString(template, *parameters)}$newLine"
    }
}
