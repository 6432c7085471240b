/*
 * Extends the edit menu with help and ringtone-toggle items, using the edit_handler menu resource.
 * Item handling is layered. The parent checks delete and test first, then the lambda here checks
 * help and the toggle, and the caller's otherwise runs last.
 */
package com.talvevel.vibrationcontrol.viewhelpers.menu

import android.app.Activity
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.handler.configuration.Deletable
import com.talvevel.vibrationcontrol.view.handler.helpers.ringtone.RingtoneHandlerRow
import com.talvevel.vibrationcontrol.view.wizard.WizardActivity

class HandlerEditMenuHelper(
    type: Event.Type,
    activity: Activity,
    val ringtoneRow: RingtoneHandlerRow,
    delete: Deletable,
    testEvent: (Event.Test) -> Event
) : EditMenuHelper(type, activity, delete, testEvent, R.menu.edit_handler) {

    override fun onCreateOptionsMenu(menu: Menu) =
            super.onCreateOptionsMenu(menu).also {
                // Syncs the checkbox with the row's current state each time the menu is built. The
                // ?. skips this if the item is absent.
                menu.findItem(R.id.menu_toggle_ringtones)?.isChecked = ringtoneRow.isRingtoneEnabled()
            }

    override fun onSelected(item: MenuItem, otherwise: () -> Boolean) =
            super.onSelected(item) {
                when (item.itemId) {
                    R.id.menu_help -> activity.run {
                        startActivity(Intent(this, WizardActivity::class.java))
                    }.let { true }
                    R.id.menu_toggle_ringtones -> {
                        (!item.isChecked).also {
                            item.isChecked = it
                            ringtoneRow.enable(it)
                        }.let { true }
                    }
                    else -> otherwise()
                }
            }
}
