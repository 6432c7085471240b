/*
 * Adds delete and test actions to an inflated edit menu. Delete shows a confirmation dialog, and
 * on OK it calls deletable.delete() and then finishes the activity. Test runs an
 * EventHandlerTestExecutor for the event type, using the shared settings and the generator below.
 * Unknown item ids go to the caller's otherwise lambda, which lets subclasses chain their own
 * items.
 */
package com.talvevel.vibrationcontrol.viewhelpers.menu

import android.app.Activity
import android.content.Context
import android.view.MenuItem
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.handler.configuration.Deletable
import com.talvevel.vibrationcontrol.util.EventHandlerTestExecutor
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil
import com.talvevel.vibrationcontrol.util.extensions.dialog.setPositive

open class EditMenuHelper(
    val type: Event.Type,
    activity: Activity,
    val deletable: Deletable,
    val testEvent: (Event.Test) -> Event,
    menu: Int = R.menu.edit
) : MenuHelper(activity, menu) {

    /**
     * Two boolean switches, labelled in the order of keys. generateEvent turns their values into
     * an Event.Test and hands it to testEvent.
     */
    val generator: EventHandlerTestExecutor.EventGenerator = object : EventHandlerTestExecutor.EventGenerator {
        override val keys: Array<String> by lazy {
            arrayOf(
                activity.getString(R.string.activity_edit_handler_test_screen_on),
                activity.getString(R.string.activity_edit_handler_test_in_call)
            )
        }

        // values[0] pairs with the first key and values[1] with the second, so the array needs at
        // least two entries.
        override fun generateEvent(values: BooleanArray) =
            testEvent(Event.Test(values[0], values[1]))
    }

    override fun onSelected(item: MenuItem, otherwise: () -> Boolean) = when (item.itemId) {
        // Returns true once the dialog is shown. Deletion happens only if the user confirms.
        R.id.menu_delete -> deleteDialog(activity) {
            deletable.delete()
            activity.finish()
        }
        R.id.menu_test -> {
            EventHandlerTestExecutor(type, settings, generator).execute()
            true
        }
        else -> otherwise()
    }

    private fun deleteDialog(context: Context, doDelete: () -> Unit) =
            MaterialStyledDialog.Builder(context)
                    .setTitle(context.getString(R.string.dialog_delete))
                    .setDescription(context.getString(R.string.dialog_delete))
                    .setPositive(android.R.string.ok) {
                        doDelete()
                    }
                    .setNegativeText(android.R.string.cancel)
                    .setHeaderColor(R.color.gv_red)
                    .setIcon(MaterialIconUtil.invoke(GoogleMaterial.Icon.gmd_delete, context))
                    .withDialogAnimation(true)
                    .withIconAnimation(false)
                    .show().let {
                        // Maps the shown dialog to true, so onSelected reports the item as
                        // handled.
                        true
                    }

}
