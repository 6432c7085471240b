/*
 * Edit screen for the settings of one app's sub handler. The companion opens it either for a given
 * handler or, by package name, for the stored handler or a fresh empty one. doOnCreate reads the
 * handler from the extras, passes it to editorInitializer and stores it in appSubHandler. Only
 * after that may the lazy rows, the menu helper and loggingEditor be read, because they use editor
 * or appSubHandler. On back, a help dialog may appear first if a handler that was new when the
 * screen opened has since been saved.
 */
package com.talvevel.vibrationcontrol.view.handler.subhandler

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.AppNotificationEvent
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.handler.AppsEventHandler
import com.talvevel.vibrationcontrol.event.handler.configuration.CompatibilityModeEditor
import com.talvevel.vibrationcontrol.event.handler.configuration.Deletable
import com.talvevel.vibrationcontrol.event.handler.configuration.LoggingEditor
import com.talvevel.vibrationcontrol.event.handler.configuration.SubHandlerEditor
import com.talvevel.vibrationcontrol.event.handler.subhandler.AppSubHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandlerData
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.HelpDialog
import com.talvevel.vibrationcontrol.util.LazyPartialInitialisation
import com.talvevel.vibrationcontrol.util.LoggingOnNameRow
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.util.Permissions
import com.talvevel.vibrationcontrol.util.extensions.activity.getPersistable
import com.talvevel.vibrationcontrol.util.tutorial.Tutorial
import com.talvevel.vibrationcontrol.view.handler.helpers.comptibilitymode.CompatibilityModeHandlerRow
import com.talvevel.vibrationcontrol.view.handler.helpers.cooldown.CooldownHandlerRow
import com.talvevel.vibrationcontrol.view.handler.helpers.text.TextDisplayRow
import com.talvevel.vibrationcontrol.viewhelpers.menu.HandlerEditMenuHelper
import kotlin.reflect.KClass

class AppHandlerEditActivity : AbstractSubHandlerEditActivity<AppSubHandler>(), LoggingOnNameRow {

    /**
     * The generic go and newSubHandler entry points are overridden with empty bodies, so calling
     * them does nothing; only the goToApp overloads open this screen.
     */
    companion object : HandlerEditorCompanion<AppSubHandler>(AppHandlerEditActivity::class, AppHandlerEditActivity::class) {
        @Deprecated("Specify packageName", ReplaceWith("goToApp"))
        override fun newSubHandler(from: Activity, subHandlerClass: KClass<*>?) {
        }

        @Deprecated("Handler for apps not available", ReplaceWith("SubHandler"))
        override fun go(from: Activity) {
        }

        @Deprecated("Handler for apps not available", ReplaceWith("SubHandler"))
        override fun go(from: Activity, animate: ImageView?) {
        }

        @JvmStatic
        fun goToApp(activity: Activity, app: AppSubHandler, animate: ImageView?) {
            goToSubHandler(activity, app, animate)
        }

        fun goToApp(activity: Activity, packageName: String, appName: String, animate: ImageView? = null) {
            // Uses the stored handler for this package if there is one. Otherwise a new handler
            // with empty SubHandlerData is built, so the same screen serves both editing and
            // creating.
            val handler = AppsEventHandler.editor(Settings(activity)).subHandlers.firstOrNull { it.packageName == packageName }
            goToSubHandler(activity, handler ?: AppSubHandler(packageName, appName, SubHandlerData.empty()), animate)
        }

    }

    override val tutorials: Tutorial.Sequence? = null

    override val packageOption: Option<String> get() = Option.Some(appSubHandler.packageName)

    private var appSubHandler: AppSubHandler = AppSubHandler.empty()

    /**
     * editor delegates to this initializer, which doOnCreate calls with the handler read from the
     * extras. Anything that reads editor therefore has to run after that call.
     */
    private val editorInitializer: LazyPartialInitialisation<SubHandlerEditor<AppSubHandler, AppSubHandler>, AppSubHandler> = AppSubHandler.editor { settings }
    override val editor: SubHandlerEditor<AppSubHandler, AppSubHandler> by editorInitializer

    override fun doOnCreate(extras: Bundle?, permissions: Permissions.RequestBuilder) {

        // The first argument to fold is the branch for when no handler can be read: it finishes
        // the activity. The block runs only when a handler was read.
        getPersistable<AppSubHandler>(extras, subHandlerIntentKey).fold(this::finish) {
            editorInitializer(it)
            appSubHandler = it
            // Reading nameRow builds it from appSubHandler, so appSubHandler has to be assigned on
            // the line above first.
            nameRow.setIcon(it.getIcon(this))
        }

        // Read now so the lazy value records whether the handler was new when the screen opened
        wasNew

        ringerModeRow.hideInheritanceIndicator()
        // This bare read forces the lazy row to be built while the screen opens, which ties the
        // compatibility mode view to the editor.
        compatibilityModeRow
        // A minimum is applied to the cooldown row only when the App event type defines one; a
        // null value leaves the row without a minimum.
        Event.Type.App.minimumCooldownSeconds?.also {
            cooldownRow.withMinimum(CooldownHandlerRow.MinimumSettings(
                    it,
                    R.string.dialog_cooldown_minimum_title,
                    R.string.dialog_cooldown_minimum_app_description))
        }
        cooldownRow.resettable()
    }


    override val menuHelper by lazy {
        // Built lazily, so the events it creates use appSubHandler's package name as set in
        // doOnCreate.
        HandlerEditMenuHelper(Event.Type.App, this, ringtoneRow, editor as Deletable) { AppNotificationEvent(appSubHandler.packageName, it) }
    }

    override fun onBackPressed() {
        // The help dialog appears only if all three hold: the handler was new when the screen
        // opened, help is enabled, and the editor no longer reports it as new. The normal back
        // action then runs from onDismiss.
        if (wasNew && HelpDialog.isEnabled(settings) && !editor.isNew) {
            HelpDialog.show(settings, Event.Type.App, appSubHandler.title, onDismiss = { super.onBackPressed() })
        } else {
            super.onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Passes the permission result to the logging editor before the default handling runs.
        requestPermissionsResult(this, requestCode, permissions, grantResults, loggingEditor)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    val compatibilityModeRow: CompatibilityModeHandlerRow by lazy {
        findViewById<LinearLayout>(R.id.row_container).findViewById<View>(R.id.row_compatibility_mode).let {
            CompatibilityModeHandlerRow(it, this@AppHandlerEditActivity.editor as CompatibilityModeEditor)
        }
    }

    val loggingEditor: LoggingEditor by lazy {
        AppSubHandler.loggingEditor(editor)
    }

    /**
     * Lazy, so it keeps the value of editor.isNew from its first read in doOnCreate, even after
     * the handler is saved.
     */
    val wasNew by lazy { editor.isNew }

    val nameRow: TextDisplayRow by lazy {
        findViewById<LinearLayout>(R.id.row_container).findViewById<View>(R.id.row_name).let {
            loggingBackground(this, it, loggingEditor)
            TextDisplayRow(
                    it,
                    appSubHandler.title,
                    appSubHandler.packageName,
                    appSubHandler.getIcon(this),
            {
                // When the row is tapped it opens the logging dialog. The dialog gets the name row
                // by looking it up again in the container.
                loggingDialog(this, findViewById<LinearLayout>(R.id.row_container).findViewById<View>(R.id.row_name), loggingEditor)
            })
        }
    }
}
