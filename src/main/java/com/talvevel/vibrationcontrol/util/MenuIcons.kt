/*
 * Inflates a menu resource and sets Material icons, built for the given context, on the item ids
 * it knows. An id missing from the menu is skipped through the safe call, so one icon list serves
 * every menu.
 */
package com.talvevel.vibrationcontrol.util

import android.app.Activity
import android.content.Context
import android.view.Menu
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.util.extensions.invoke

object MenuIcons {

    fun initMenu(activity: Activity, menu: Menu, id: Int): Boolean {
        activity.menuInflater.inflate(id, menu)
        setIcons(activity, menu)
        // Returning true lets the caller pass this result straight back from onCreateOptionsMenu
        // so that the menu is shown.
        return true
    }

    /**
     * apply returns the same menu. Reset and restore-default-patterns share one icon, as do
     * history clear and stop-all-reminders.
     */
    @JvmStatic fun setIcons(context: Context, menu: Menu) = menu.apply {
        findItem(R.id.menu_delete) ?.icon = GoogleMaterial.Icon.gmd_delete.invoke(context)
        findItem(R.id.menu_test) ?.icon = GoogleMaterial.Icon.gmd_play_circle_outline.invoke(context)
        findItem(R.id.menu_save) ?.icon = GoogleMaterial.Icon.gmd_save.invoke(context)
        findItem(R.id.menu_help) ?.icon = GoogleMaterial.Icon.gmd_help_outline.invoke(context)
        findItem(R.id.menu_done) ?.icon = GoogleMaterial.Icon.gmd_check.invoke(context)
        findItem(R.id.menu_reset) ?.icon = GoogleMaterial.Icon.gmd_settings_backup_restore.invoke(context)
        findItem(R.id.menu_pattern_list_sort) ?.icon = GoogleMaterial.Icon.gmd_sort.invoke(context)
        findItem(R.id.menu_restore_default_patterns) ?.icon = GoogleMaterial.Icon.gmd_settings_backup_restore.invoke(context)
        findItem(R.id.menu_history_clear) ?.icon = GoogleMaterial.Icon.gmd_clear_all.invoke(context)
        findItem(R.id.menu_reminders_stop_all) ?.icon = GoogleMaterial.Icon.gmd_clear_all.invoke(context)
    }

}
