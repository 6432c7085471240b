/*
 * Base for per-activity menu handling. It inflates a menu resource, applies icons through
 * MenuIcons, and passes every selection to the supplied fallback.
 */
package com.talvevel.vibrationcontrol.viewhelpers.menu

import android.app.Activity
import android.view.Menu
import android.view.MenuItem
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.MenuIcons

open class MenuHelper(val activity: Activity,
                      val menuId: Int,
                      val settings: Settings = Settings(activity)) {

    open fun onCreateOptionsMenu(menu: Menu): Boolean {
        activity.menuInflater.inflate(menuId, menu)
        MenuIcons.setIcons(activity, menu)
        return true
    }

    /**
     * Has no items of its own. Subclasses match their own ids and call otherwise for the rest.
     */
    open fun onSelected(item: MenuItem, otherwise: () -> Boolean) =
            when (item.itemId) {
                else -> otherwise()
            }

}
