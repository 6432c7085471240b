/*
 * Shows and toggles an editor's logging flag on a name row: the row is light red while logging is
 * on and white otherwise. Pressing OK in the dialog requests storage write permission under
 * request code 222. It then immediately toggles logging and repaints the row, without waiting for
 * the permission answer. requestPermissionsResult handles that code and, if write permission was
 * not granted, turns logging off and repaints the view with id row_name.
 */
package com.talvevel.vibrationcontrol.util

import android.Manifest
import android.app.Activity
import android.graphics.Color
import android.view.View
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.configuration.LoggingEditor
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.extensions.dialog.setPositive
import com.talvevel.vibrationcontrol.util.extensions.invoke

interface LoggingOnNameRow {

    companion object {

        /**
         * The same code is used to make the request and to recognise its result, so both sides
         * must keep this value.
         */
        const val LOGGING_STORAGE_PERMISSION = 222

    }

    fun loggingBackground(activity: Activity, nameRow: View, editor: LoggingEditor) =
            with(activity) {
                if (editor.logging) nameRow.setBackgroundColor(resources.getColor(R.color.gv_redSuperLight))
                else nameRow.setBackgroundColor(Color.WHITE)
            }

    fun loggingDialog(activity: Activity, nameRow: View, editor: LoggingEditor) {
        MaterialStyledDialog.Builder(nameRow.context)
            .setTitle(R.string.dialog_app_notification_logging_title)
            .setDescription(if (editor.logging) R.string.dialog_app_notification_logging_enabled_description else R.string.dialog_app_notification_logging_disabled_description)
            .setPositive(android.R.string.ok) { _ ->
                Permissions.requestPermission(activity, LOGGING_STORAGE_PERMISSION, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                // The toggle runs whether or not permission is later granted; a denial is undone
                // through requestPermissionsResult, which forces logging off.
                editor.toggleLogging()
                loggingBackground(activity, nameRow, editor)
            }
            .setNegativeText(android.R.string.cancel)
            .setHeaderColor(R.color.gv_red)
            .setIcon(GoogleMaterial.Icon.gmd_warning.invoke(activity))
            .withDialogAnimation(true)
            .withIconAnimation(false)
            .setCancelable(false)
            .show()
    }


    fun requestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray, editor: LoggingEditor) {
        when (requestCode) {
            LOGGING_STORAGE_PERMISSION ->
                if (!Permissions.result(Settings(activity), permissions, grantResults).grants(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    editor.logging = false
                    // The row is found by id in the activity rather than taken from the dialog's
                    // view, so the activity's layout must contain row_name.
                    loggingBackground(activity, activity.findViewById(R.id.row_name), editor)
                }
        }
    }

}
