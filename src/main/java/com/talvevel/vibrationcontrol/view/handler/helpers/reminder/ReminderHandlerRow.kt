/*
 * Drives the reminder row of the handler editor. It shows the row and builds an IntViewHelper
 * whose two-column dialog edits the reminder interval in minutes and the maximum repeat count.
 * Every change is written straight into the ReminderEditor, after which the row icon is redrawn.
 * If permissions were registered through requiresPermissions, they are then requested with
 * PERMISSION_CHECK. A denied permission and the dialog's remove button both run the same reset,
 * which turns the reminder off by zeroing the interval.
 */
package com.talvevel.vibrationcontrol.view.handler.helpers.reminder

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.configuration.ReminderEditor
import com.talvevel.vibrationcontrol.util.Function
import com.talvevel.vibrationcontrol.util.FunctionI
import com.talvevel.vibrationcontrol.util.Permissions
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil
import com.talvevel.vibrationcontrol.util.extensions.handler.row.DrawableUtil.handlerRowAlpha
import com.talvevel.vibrationcontrol.util.extensions.handler.row.withInheritedIndicator
import com.talvevel.vibrationcontrol.viewhelpers.IntViewHelper

class ReminderHandlerRow(
                        val activity: Activity,
                        val view: View,
                        val editor: ReminderEditor)
    : Permissions.NeedsPermissions  {

    /**
     * Shared by the dialog's neutral button and onPermissionDenied, so both paths clear the
     * reminder the same way.
     */
    private val reset: Function
    /**
     * Assigned at the end of init, and reset reads it, so reset must not run before then or the
     * lateinit access throws.
     */
    lateinit var reminderViewHelper: IntViewHelper
    private val icon : Drawable = handlerRowAlpha(MaterialIconUtil.black(GoogleMaterial.Icon.gmd_add_alert, view.context))
    /**
     * Empty by default, and in that case a change never triggers a permission request.
     */
    private var requiredPermissions: Set<String> = setOf()

    companion object {
        // Request code sent with the permission request so the result can be matched back to this
        // row.
        const val PERMISSION_CHECK = 859
    }

    init {

        view.visibility = View.VISIBLE

        updateIndicators()

        this.reset = object : Function {
            override fun apply() {
                editor.reminderIntervalMinutes   = 0
                // Keeps the current repeat value and zeroes only the interval, so [5, 3] becomes
                // [0, 3], which the update function below renders as empty text.
                reminderViewHelper.setValue(0, reminderViewHelper.value[1])
                updateIndicators()
            }
        }

        val changeAction: FunctionI<Array<Int>> = object:FunctionI<Array<Int>> {
            override fun apply(input: Array<Int>) {
                // Index 0 is the interval and index 1 the repeat maximum, so a dialog result of
                // [5, 3] stores a 5-minute interval repeated at most 3 times.
                editor.reminderIntervalMinutes   = input.intervalMinutes()
                editor.reminderRepeatMax         = input.repeatMax()

                updateIndicators()

                // The permission request follows the editor update, so a later denial resets a
                // value that has already been stored.
                if(requiredPermissions.isNotEmpty()) {
                    Permissions.requestBuilder(activity)
                            .with(requiredPermissions)
                            .request(PERMISSION_CHECK)
                }
            }
        }

        this.reminderViewHelper = IntViewHelper.Builder(view)
                .withTitle(R.string.activity_edit_handler_reminder_title)
                .withDescription(R.string.activity_edit_handler_reminder_description)
                .withDialogTitle(R.string.dialog_reminder_title)
                .withDialogDescription(R.string.dialog_reminder_description)
                .withDialogStyle(R.color.gv_blue, GoogleMaterial.Icon.gmd_add_alert)
                .withCurrentValue(arrayOf(editor.reminderIntervalMinutes, editor.reminderRepeatMax))
                .withMaximumValue(30, 50)
                .withMinimumValue(1, 1)
                .withDescriptions(R.string.dialog_reminder_column_interval, R.string.dialog_reminder_column_repeat)
                .withUpdateViewFunction(object:IntViewHelper.Builder.UpdateViewFunction() {
                    override fun setValue(view: View, values: Array<Int>) {
                        // An interval of 0 means no reminder, so the row shows no value text.
                        if (values.intervalMinutes() > 0 ) {
                            super.setValue(view, view.resources.getString(R.string.activity_edit_handler_reminder_value, values.intervalMinutes().toString(), values.repeatMax().toString()))
                        }
                        else {
                            super.setValue(view, "")
                        }
                    }
                })
                .withDialogNeutralButton(R.string.dialog_reminder_remove, reset)
                .withChangeAction(changeAction)
                .create()
    }

    private fun updateIndicators() {
        // The indicator drawn over the icon follows the editor's reminderInherited flag, so this
        // is re-run after every change or reset.
        view.findViewById<ImageView>(R.id.icon).setImageDrawable(icon.withInheritedIndicator(view.context, editor.reminderInherited(), 56, 56))
    }

    fun notSupported() {
        view.visibility = View.GONE
    }

    fun requiresPermissions(permissions: Set<String>) {
        this.requiredPermissions  = permissions
    }

    override fun permissions(): Set<String> {
        return requiredPermissions
    }

    override fun onPermissionDenied() {
        // Undoes the change that needed the permission, leaving the reminder off.
        reset.invoke()
    }

    private fun Array<Int>.intervalMinutes(): Int  = this[0]
    private fun Array<Int>.repeatMax(): Int        = this[1]
}
