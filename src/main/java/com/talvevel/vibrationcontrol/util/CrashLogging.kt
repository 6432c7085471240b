/*
 * Reports caught exceptions to Crashlytics, starting Fabric on demand, and reacts when Crashlytics
 * finds that the previous run crashed. invoke runs init before logging, while riskyLogWithoutInit
 * logs straight away and so depends on init having already run. init registers a new CrashLogging
 * as the Crashlytics listener. That listener records the crash in settings, which ContactMeUtil
 * reads for its Crashed line, and offers a dialog whose contact button opens the wizard.
 */
package com.talvevel.vibrationcontrol.util

import android.content.Intent

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.crashlytics.android.core.CrashlyticsListener
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil
import com.talvevel.vibrationcontrol.util.extensions.dialog.setNegative
import com.talvevel.vibrationcontrol.util.extensions.dialog.setPositive
import com.talvevel.vibrationcontrol.view.wizard.WizardActivity

import io.fabric.sdk.android.Fabric

class CrashLogging private constructor(private val settings: Settings) : CrashlyticsListener {
    companion object {
        @JvmStatic
        operator fun invoke(settings: Settings, why: String, t: Throwable) {
            init(settings)
            // The reason string becomes the message of a CaughtException whose cause is the
            // original throwable, so both reach the report.
            Crashlytics.logException(CaughtException(why, t))
        }

        @JvmStatic
        fun init(settings: Settings) {
            try {
                // A null instance fails require, and that or any throwable from getInstance falls
                // to the catch, which starts Fabric; when an instance exists nothing happens.
                require(Crashlytics.getInstance() != null)
            } catch (ignored: Throwable) { // If crashlytics hasn't been initialized yet, let's do it
                Fabric.with(settings.context, getCrashlyticsCore(settings))
            }
        }

        @JvmStatic
        fun riskyLogWithoutInit(why: String, t: Throwable) {
            Crashlytics.logException(CaughtException(why, t))
        }

        private fun getCrashlyticsCore(settings: Settings) =
            CrashlyticsCore.Builder().listener(CrashLogging(settings)).build()
    }

    /**
     * Wraps a caught throwable so that it is logged with the caller's reason as its message.
     */
    class CaughtException(why: String, t: Throwable) : Exception(why, t)

    private val context = settings.context

    override fun crashlyticsDidDetectCrashDuringPreviousExecution() {
        // The flag is saved before the dialog is built, so it is kept even if showing the dialog
        // throws.
        settings.setBoolean(R.string.setting_log_crashed, true)
        MaterialStyledDialog.Builder(context)
            .setTitle(R.string.dialog_crash_title)
            .setDescription(R.string.dialog_crash_description)
            .setPositive(R.string.dialog_crash_ignore)
            .setNegative(R.string.dialog_crash_contact) {
                context.startActivity(Intent(context, WizardActivity::class.java))
            }
            .setHeaderColor(R.color.gv_blue)
            .setIcon(MaterialIconUtil(GoogleMaterial.Icon.gmd_error, context))
            .withDialogAnimation(true)
            .withIconAnimation(false)
            .show()
    }
}
