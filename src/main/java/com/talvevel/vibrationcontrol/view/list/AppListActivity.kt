/*
 * Shows the apps a user can pick to set up vibration handling for. getItems asks the
 * PackageManager for either launcher apps or every installed app, depending on the adapter's
 * allApps flag, then drops this app and sorts the rest. The base activity runs the refresh cycle
 * and asks getItemUpdateRequired whether the rows must be rebuilt. The options menu flips the flag
 * and calls onResume to reload. A tap opens the WhatsApp editor or the general app handler editor.
 */
package com.talvevel.vibrationcontrol.view.list

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.adapter.AbstractRefreshingListAdapter
import com.talvevel.vibrationcontrol.adapter.AbstractRefreshingListAdapter.AbstractViewHolder
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.services.GoodVibrationsNotificationListenerService
import com.talvevel.vibrationcontrol.storage.App
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.VersionHelper
import com.talvevel.vibrationcontrol.util.icons.LoadSingleAppIconTask
import com.talvevel.vibrationcontrol.view.handler.WhatsAppEventHandlerEditActivity
import com.talvevel.vibrationcontrol.view.handler.subhandler.AppHandlerEditActivity

class AppListActivity : AbstractRefreshingListActivity<App, AbstractRefreshingListAdapter<App>>(),
        AbstractViewHolder.OnItemClickListener<App> {
    /**
     * Lazy so that createAdapter, getItemUpdateRequired and the options menu all share one adapter
     * instance.
     */
    private val adapter by lazy { Adapter() }

    override fun getLayout(): Int = R.layout.activity_generic_list
    /**
     * False until the show-all toggle is first used; nothing in this class clears it again.
     */
    override fun getItemUpdateRequired(): Boolean = adapter.itemUpdateRequired

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GoodVibrationsNotificationListenerService.checkActivated(Settings(this))
    }

    override fun createAdapter(): AbstractRefreshingListAdapter<App> = adapter

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.apps, menu)
        // Mirrors the adapter's flag so the checkmark stays correct whenever the menu is rebuilt.
        menu.findItem(R.id.menu_toggle_apps_show_all).isChecked = adapter.allApps
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.menu_toggle_apps_show_all -> {
            // toggleAllApps returns the new flag, so a false flag turns true and checks the item.
            item.isChecked = adapter.toggleAllApps()
            (findViewById(R.id.pattern_list) as RecyclerView).scrollToPosition(0)
            // Calls onResume directly so the list is reloaded through getItems with the new flag;
            // the scroll to the top comes first because the contents change completely.
            onResume()
            true
        }
        else -> false
    }

    override fun onClick(app: App, viewHolder: AbstractViewHolder<App>) {
        // The event type is looked up from the package name; only WhatsApp gets its own editor,
        // and every other app goes to the generic one.
        val type = Event.Type.byPackageName(app.id)
        when (type) {
            Event.Type.WhatsApp -> WhatsAppEventHandlerEditActivity.go(this, (viewHolder as ViewHolder).image)
            else -> AppHandlerEditActivity.goToApp(this, app.id, app.name, (viewHolder as ViewHolder).image)
        }
    }

    /**
     * Holds the show-all state that getItems reads, so a toggle here decides which query the next
     * reload uses.
     */
    private inner class Adapter : AbstractRefreshingListAdapter<App>(R.layout.row_application, this@AppListActivity) {

        private var changed = false
        var allApps: Boolean = false
            private set

        val itemUpdateRequired: Boolean
            get() = changed

        override fun createHolder(view: View): AbstractViewHolder<App> = ViewHolder(view)

        /**
         * Sets changed so the base activity treats items as needing an update, then flips the flag
         * and notifies observers.
         */
        fun toggleAllApps(): Boolean {
            changed = true
            allApps = !allApps
            notifyDataSetChanged()

            return allApps
        }
    }

    /**
     * For example, with three launcher apps where one is this package, two entries come back, in
     * the order App's natural ordering gives.
     */
    override fun getItems(): List<App> {
        val pm = packageManager
        val thisPackage = VersionHelper.getThisPackage(this)

        // This app itself is never listed
        return (if (adapter.allApps) getAllApps(pm) else getLauncherApps(pm))
                .filter { it.id != thisPackage }
                .sorted()
    }

    /**
     * Covers every installed application, including those without a launcher entry.
     */
    private fun getAllApps(pm: PackageManager): List<App> = pm.getInstalledApplications(PackageManager.GET_META_DATA)
            .map { App(it.packageName, it.loadLabel(pm).toString()) }

    /**
     * Matches activities for the main action in the launcher category, the set that shows in a
     * home screen app drawer.
     */
    private fun getLauncherApps(pm: PackageManager): List<App> = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN, null)
            .addCategory(Intent.CATEGORY_LAUNCHER),
            0)
            .map { App(it.activityInfo.packageName, it.loadLabel(pm).toString()) }

    private inner class ViewHolder(itemView: View) : AbstractViewHolder<App>(itemView) {
        /**
         * Lookups are nullable, so a layout without one of these views just skips that field in
         * set.
         */
        val name: TextView? = itemView.findViewById(R.id.name) as TextView?
        val image: ImageView? = itemView.findViewById(R.id.image) as ImageView?

        override fun set(app: App, listener: AbstractViewHolder.OnItemClickListener<App>) {
            super.set(app, listener)

            name?.text = app.name
            // The icon is loaded by a task keyed on the package name each time a row is bound.
            image?.let { LoadSingleAppIconTask(it).execute(app.id) }
        }
    }
}
