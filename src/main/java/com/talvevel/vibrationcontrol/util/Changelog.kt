/*
 * Shows the changelog dialog once per build number and records the shown build in Settings.
 * Callers get a State and attach a close callback to it with onClosed. The callback runs when the
 * OK button closes the dialog, or at once if no dialog was opened.
 */
package com.talvevel.vibrationcontrol.util

import android.content.Context
import android.view.LayoutInflater

import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.extensions.invoke
import com.talvevel.vibrationcontrol.util.extensions.dialog.setPositive

import it.gmariotti.changelibs.library.view.ChangeLogRecyclerView

import kotlin.jvm.JvmStatic

object Changelog {
    /**
     * State is open while a dialog is showing. A callback registered after it is closed runs at
     * once, so callers can chain onClosed either way.
     */
    data class State(private var open: Boolean = true, var onClose: (() -> Unit)? = null) {

        infix fun onClosed(f: () -> Unit): State {
            if (open) this.onClose = f
            else f()
            return this
        }

        /**
         * Closing twice throws, so the callback runs at most once.
         */
        fun close() {
            if (open) {
                open = false
                onClose?.invoke()
            } else throw IllegalArgumentException("dialog state close activated twice")
        }
    }

    /**
     * The changelog counts as shown when the stored build is at least the current one; for
     * example, stored 41 with build 42 gives false, so the dialog shows.
     */
    private fun wasShown(settings: Settings): Boolean {
        val shownVersion = settings.getInt(R.string.setting_changelog_shown_version)
        return shownVersion >= VersionHelper.getBuildNumber(settings.context)
    }

    @JvmStatic
    fun dialog(settings: Settings, hasEventHandlers: Boolean): State {
        // Without event handlers the changelog is marked as seen and not shown
        if (!hasEventHandlers) {
            // Storing the current build here makes wasShown true, so the method returns a closed
            // State and any onClosed callback runs immediately.
            settings.setInt(R.string.setting_changelog_shown_version, VersionHelper.getBuildNumber(settings.context))
        }

        return if (!wasShown(settings)) {
            dialog(settings)
        } else State(false)
    }

    fun dialog(settings: Settings): State {
        val context = settings.context
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val state = State(true)

        // The OK button is what closes the State and fires the registered callback.
        MaterialStyledDialog.Builder(context)
                .setTitle("")
                .setPositive(android.R.string.ok) { state.close() }
                .setHeaderColor(R.color.gv_blue)
                .setIcon(GoogleMaterial.Icon.gmd_merge_type.invoke(context))
                .withDialogAnimation(true)
                .withIconAnimation(false)
                .setCustomView(layoutInflater.inflate(R.layout.changelog, null) as ChangeLogRecyclerView)
                .setCancelable(true)
                .show()

        // The build is recorded as soon as the dialog is shown, not when it is dismissed.
        settings.setInt(R.string.setting_changelog_shown_version, VersionHelper.getBuildNumber(settings.context))
        return state
    }
}
