/*
 * Builds and maintains the navigation drawer of MainActivity. Item models are created as
 * properties, then arranged in the init block into sections plus a two-item sticky footer.
 * update() keeps their badges, switch state and status icon in step with Settings; it runs once at
 * construction and again each time the drawer opens. Taps are routed by item identifier to
 * activity launches or the changelog dialog, and long presses on any item except advanced settings
 * fall through to the same handler. Identifiers also serve as view indexes, which lets the lookup
 * helpers find row icons for the drawer tutorial.
 */
package com.talvevel.vibrationcontrol.viewhelpers

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.holder.BadgeStyle
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem
import com.mikepenz.materialdrawer.model.SectionDrawerItem
import com.mikepenz.materialdrawer.model.SwitchDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import com.mikepenz.materialize.view.ScrimInsetsRelativeLayout
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.pattern.PatternUtil
import com.talvevel.vibrationcontrol.purchases.GoodVibrationsBilling
import com.talvevel.vibrationcontrol.services.GoodVibrationsNotificationListenerService
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.Changelog
import com.talvevel.vibrationcontrol.util.Function
import com.talvevel.vibrationcontrol.util.QuietHoursUtil
import com.talvevel.vibrationcontrol.util.VersionHelper
import com.talvevel.vibrationcontrol.util.tutorial.Tutorial
import com.talvevel.vibrationcontrol.view.AbstractImportExportActivity
import com.talvevel.vibrationcontrol.view.AdvancedSettingsActivity
import com.talvevel.vibrationcontrol.view.QuietTimesActivity
import com.talvevel.vibrationcontrol.view.StatusScreenActivity
import com.talvevel.vibrationcontrol.view.TutorialsActivity
import com.talvevel.vibrationcontrol.view.list.HistoryActivity
import com.talvevel.vibrationcontrol.view.list.RemindersActivity
import com.talvevel.vibrationcontrol.view.main.MainActivity
import com.talvevel.vibrationcontrol.view.pattern.PatternInputTouch
import com.talvevel.vibrationcontrol.view.pattern.PatternListActivity
import com.talvevel.vibrationcontrol.view.wizard.WizardActivity

class DrawerHelper @JvmOverloads
constructor(private val activity: MainActivity,
            savedInstanceState: Bundle?,
            toolbar: Toolbar?,
            onOpen: Function? = null,
            onClose: Function? = null) {

    // Initialized before the item properties below, so the switch listener and every later read or
    // write of settings go through this one instance.
    private val settings = Settings(this.activity)

    // Its badge is rewritten by update() with the current pattern count. withSelectable(false) on
    // this and the other rows keeps a tap from leaving a row highlighted.
    val patterns = PrimaryDrawerItem()
            .withName(R.string.drawer_manage_patterns).withSelectable(false)
            .withIcon(GoogleMaterial.Icon.gmd_list).withIdentifier(DRAWER_ITEM_MANAGE_PATTERNS)

    val tapPattern = PrimaryDrawerItem().withName(R.string.drawer_manage_patterns_add_pattern_touch)
            .withSelectable(false)
            .withIcon(GoogleMaterial.Icon.gmd_touch_app)
            .withIdentifier(DRAWER_ITEM_MANAGE_PATTERNS_ADD)

    // QUIET HOURS
    val quietHoursEnabledToggle = SwitchDrawerItem().withName(R.string.drawer_quiet_hours_enabled)
            .withSelectable(false)
            .withIcon(GoogleMaterial.Icon.gmd_check)
            .withIdentifier(DRAWER_ITEM_QUIET_HOURS_TOGGLE)
            .withOnCheckedChangeListener { drawerItem, buttonView, isChecked ->
                settings.setBoolean(R.string.setting_quiet_hours_enabled, (drawerItem as SwitchDrawerItem).isChecked)
            }

    // The badge is not set here; update() fills it from QuietHoursUtil.getTimesString(settings).
    val quietHours = PrimaryDrawerItem().withName(R.string.drawer_quiet_hours_edit)
            .withSelectable(false)
            .withIcon(GoogleMaterial.Icon.gmd_access_time)
            .withIdentifier(DRAWER_ITEM_QUIET_HOURS)

    val importData =
            PrimaryDrawerItem()
                    .withName(R.string.drawer_import)
                    .withSelectable(false)
                    .withIcon(GoogleMaterial.Icon.gmd_file_download)
                    .withIdentifier(DRAWER_ITEM_IMPORT)

    val exportData =
            PrimaryDrawerItem()
                    .withName(R.string.drawer_export)
                    .withSelectable(false)
                    .withIcon(GoogleMaterial.Icon.gmd_file_upload)
                    .withIdentifier(DRAWER_ITEM_EXPORT)

    val history = PrimaryDrawerItem()
            .withName(R.string.activity_history_title).withSelectable(false)
            .withIcon(GoogleMaterial.Icon.gmd_history)
            .withIdentifier(DRAWER_ITEM_HISTORY)

    val reminders = PrimaryDrawerItem()
            .withName(R.string.activity_reminders_title).withSelectable(false)
            .withIcon(GoogleMaterial.Icon.gmd_add_alert)
            .withIdentifier(DRAWER_ITEM_REMINDERS)

    val changelog = PrimaryDrawerItem()
            .withName(R.string.drawer_changelog).withSelectable(false)
            .withIcon(GoogleMaterial.Icon.gmd_merge_type)
            .withIdentifier(DRAWER_ITEM_CHANGELOG)

    val tutorials =
            PrimaryDrawerItem()
                    .withName(R.string.activity_tutorials)
                    .withIcon(GoogleMaterial.Icon.gmd_live_help)
                    .withSelectable(false)
                    .withIdentifier(DRAWER_ITEM_TUTORIALS)

    val advancedSettings =
            PrimaryDrawerItem()
                    .withName(R.string.activity_advanced_settings)
                    .withIcon(GoogleMaterial.Icon.gmd_settings)
                    .withSelectable(false)
                    .withIdentifier(DRAWER_ITEM_ADVANCED_SETTINGS)

    // The red badge style only shows when update() gives this footer item badge text, which
    // happens when notification access is missing.
    val status =
            SecondaryDrawerItem()
                    .withName(R.string.drawer_status)
                    .withBadgeStyle(
                            BadgeStyle()
                                    .withColorRes(R.color.gv_red)
                                    .withTextColorRes(android.R.color.white))
                    .withSelectable(false)
                    .withIcon(GoogleMaterial.Icon.gmd_sentiment_neutral)
                    .withIdentifier(DRAWER_ITEM_STATUS)

    val faq =
            SecondaryDrawerItem()
                    .withName(R.string.menu_help)
                    .withSelectable(false)
                    .withIcon(GoogleMaterial.Icon.gmd_help_outline)
                    .withIdentifier(DRAWER_ITEM_FAQ)

    // Assigned once in the init block. The listeners and update() all dereference it, so none of
    // them may run before build() returns.
    lateinit var drawer: Drawer

    // The builder sets withCloseOnClick(false) and this handler returns true, so the drawer only
    // closes where a branch calls closeDrawer() itself. The changelog, import and tutorials
    // branches leave it open.
    private val drawerClickListener: Drawer.OnDrawerItemClickListener = Drawer.OnDrawerItemClickListener { view, position, drawerItem ->
        when (drawerItem.identifier) {

            DrawerHelper.DRAWER_ITEM_MANAGE_PATTERNS -> {
                activity.startActivity(Intent(view.context, PatternListActivity::class.java)); drawer.closeDrawer()
            }

            DrawerHelper.DRAWER_ITEM_MANAGE_PATTERNS_ADD -> {
                activity.startActivity(Intent(view.context, PatternInputTouch::class.java)); drawer.closeDrawer()
            }

            DrawerHelper.DRAWER_ITEM_QUIET_HOURS -> {
                activity.startActivity(Intent(view.context, QuietTimesActivity::class.java)); drawer.closeDrawer()
            }

            DrawerHelper.DRAWER_ITEM_STATUS -> {
                activity.startActivity(Intent(view.context, StatusScreenActivity::class.java)); drawer.closeDrawer()
            }

            DrawerHelper.DRAWER_ITEM_HISTORY -> {
                activity.startActivity(Intent(view.context, HistoryActivity::class.java)); drawer.closeDrawer()
            }

            DrawerHelper.DRAWER_ITEM_REMINDERS -> {
                activity.startActivity(Intent(view.context, RemindersActivity::class.java)); drawer.closeDrawer()
            }

            DrawerHelper.DRAWER_ITEM_CHANGELOG -> {
                // Opens a dialog over the current screen with no activity launch, so the drawer is
                // left open behind it.
                Changelog.dialog(settings)
            }

            DrawerHelper.DRAWER_ITEM_FAQ -> {
                activity.startActivity(Intent(view.context, WizardActivity::class.java)); drawer.closeDrawer()
            }

            DrawerHelper.DRAWER_ITEM_EXPORT -> {
                activity.startActivity(Intent(view.context, AbstractImportExportActivity.ExportActivity::class.java)); drawer.closeDrawer()
            }
            DrawerHelper.DRAWER_ITEM_IMPORT -> {
                activity.startActivity(Intent(view.context, AbstractImportExportActivity.ImportActivity::class.java))
                // Flags MainActivity to reload when it resumes, since an import or a tutorial
                // reset can change data the main screen shows.
                activity.reloadOnResume()
            }
            DrawerHelper.DRAWER_ITEM_TUTORIALS -> {
                activity.startActivity(Intent(view.context, TutorialsActivity::class.java))
                activity.reloadOnResume()
            }
            DrawerHelper.DRAWER_ITEM_ADVANCED_SETTINGS -> {
                activity.startActivity(Intent(view.context, AdvancedSettingsActivity::class.java)); drawer.closeDrawer()
            }
        }
        // Returned for every identifier, including section headers and unknown ids, which just do
        // nothing.
        true
    }

    private val drawerLongClickListener = object : Drawer.OnDrawerItemLongClickListener {
        // Kept for the life of this helper and never reset, so the fifth long press on advanced
        // settings and every later one each run the update loop below.
        var counter = 0

        override fun onItemLongClick(view: View, position: Int, drawerItem: IDrawerItem<*, *>): Boolean {
            // Long-pressing the advanced settings item five times marks every purchasable as bought
            return if (drawerItem.identifier == DRAWER_ITEM_ADVANCED_SETTINGS) {
                counter++

                if (counter >= 5) {
                    Toast.makeText(activity, "\uD83D\uDC4D", Toast.LENGTH_SHORT).show()

                    // Calls update(settings, true) on every entry of GoodVibrationsBilling.all;
                    // map is used only for that side effect and its result is thrown away.
                    GoodVibrationsBilling.all.map { it.update(settings, true) }
                }
                true
            } else {
                // A long press on any other item behaves as a tap: it is passed to the click
                // handler, whose result (always true) is returned. The cast only satisfies the
                // handler's generic signature.
                drawerClickListener.onItemClick(view, position, drawerItem as IDrawerItem<Any, RecyclerView.ViewHolder>)
            }
        }
    }

    // The toolbar must not be null: toolbar!! throws a NullPointerException before the drawer is
    // built.
    init {

        this.drawer = DrawerBuilder(activity)
                .withToolbar(toolbar!!)
                .withActionBarDrawerToggleAnimated(true)
                .withDisplayBelowStatusBar(true)
                .withCloseOnClick(false)
                .withOnDrawerListener(object : Drawer.OnDrawerListener {
                    override fun onDrawerSlide(drawerView: View?, slideOffset: Float) {}

                    override fun onDrawerClosed(drawerView: View?) {
                        // Returning the list to its top on close keeps RecyclerView child indexes
                        // equal to item positions, which getDrawerContentView(id) relies on.
                        getDrawerContentView()?.scrollToPosition(0)
                        onClose?.apply()
                    }

                    override fun onDrawerOpened(drawerView: View?) {
                        // Refreshes badges and the switch on each open, so changes made in other
                        // screens appear without rebuilding the drawer.
                        update()
                        onOpen?.apply()
                    }
                })
                .addDrawerItems(SectionDrawerItem().withName(R.string.drawer_section_patterns), patterns, tapPattern,
                        SectionDrawerItem().withName(R.string.drawer_section_quiet_hours), quietHoursEnabledToggle, quietHours,
                        SectionDrawerItem().withName(R.string.drawer_section_information), history, reminders, changelog.withBadge(VersionHelper.getBuildText(activity)),
                        SectionDrawerItem().withName(R.string.drawer_section_import_export), importData, exportData,
                        SectionDrawerItem().withName(R.string.drawer_section_toggles), tutorials, advancedSettings)
                .addStickyDrawerItems(status, faq)
                .withOnDrawerItemClickListener(drawerClickListener)
                .withOnDrawerItemLongClickListener(drawerLongClickListener)
                .withSavedInstance(savedInstanceState)
                .withSelectedItem(-1)
                .build()

        // Fills the initial badges once the drawer exists, since the item properties are built
        // without them.
        update()
    }

    // Each model is changed first and then passed to updateItem, so the row on screen is redrawn.
    // The status item sits in the sticky footer and so needs updateStickyFooterItem instead.
    fun update() {
        this.quietHours.withBadge(QuietHoursUtil.getTimesString(settings).nullable)
        drawer.updateItem(this.quietHours)

        this.quietHoursEnabledToggle.withChecked(settings.getBoolean(R.string.setting_quiet_hours_enabled, false))
        drawer.updateItem(this.quietHoursEnabledToggle)

        this.patterns.withBadge(PatternUtil.getPatternCount(settings).toString())
        drawer.updateItem(this.patterns)

        val permissionGiven = GoodVibrationsNotificationListenerService.isPermissionGiven(settings)
        // With permission, the badge text is null and the icon is satisfied. Without it, the badge
        // shows "!" and the icon is very dissatisfied.
        status.withBadge(if (permissionGiven) null else "!")
        status.withIcon(if (permissionGiven) GoogleMaterial.Icon.gmd_sentiment_satisfied else GoogleMaterial.Icon.gmd_sentiment_very_dissatisfied)

        drawer.updateStickyFooterItem(status)
    }

    // Walks the view tree by child index: child 1 of the drawer layout, then its child 1, taken as
    // the item list. The nullable casts yield null for a missing view, but a view of another type
    // makes them throw ClassCastException.
    private fun getDrawerContentView() =
            ((drawer.drawerLayout?.getChildAt(1) as ScrimInsetsRelativeLayout?)
                    ?.getChildAt(1) as RecyclerView?)

    // Uses the identifier directly as a visible child index. For instance, history (7) gives child
    // 7, which is its row when the list is at the top.
    private fun getDrawerContentView(id: Long) =
            (getDrawerContentView()?.getChildAt(id.toInt()) as LinearLayout?)

    // Returns the row's first child, which the tutorial targets as the item's icon.
    internal fun getDrawerContentIcon(id: Long) =
            getDrawerContentView(id)?.getChildAt(0)

    // Child 2 of the same container, taken as the sticky footer row holder.
    private fun getDrawerBottomContentView() =
            ((drawer.drawerLayout?.getChildAt(1) as ScrimInsetsRelativeLayout?)
                    ?.getChildAt(2) as LinearLayout?)

    // Sticky footer item identifiers start at 100
    private fun getDrawerBottomContentView(id: Long) =
            (getDrawerBottomContentView()?.getChildAt(id.toInt() - 100) as LinearLayout?)

    internal fun getDrawerBottomContentIcon(id: Long) =
            getDrawerBottomContentView(id)?.getChildAt(0) as ImageView?


    fun tutorial() =
            Tutorial(settings, R.string.setting_tutorial_drawer) {
                // Targets are passed as lambdas, so each view is looked up when Tutorial calls
                // them, not when the chain is built. The first step opens the drawer so the rows
                // exist, and the last step records the tutorial as shown and closes the drawer.
                Tutorial(Tutorial.Target({ getDrawerContentIcon(patterns.identifier) }, R.string.tutorial_drawer_patterns_title, R.string.tutorial_drawer_patterns_description),
                        { drawer.openDrawer() }) +
                        Tutorial(Tutorial.Target({ getDrawerContentIcon(quietHoursEnabledToggle.identifier) }, R.string.drawer_section_quiet_hours, R.string.tutorial_drawer_quiet_hours_description)) +
                        Tutorial(Tutorial.Target({ getDrawerContentIcon(history.identifier) }, R.string.activity_history_title, R.string.tutorial_drawer_history_description)) +
                        Tutorial(Tutorial.Target({ getDrawerContentIcon(reminders.identifier) }, R.string.activity_reminders_title, R.string.tutorial_drawer_reminders_description)) +
                        Tutorial(Tutorial.Target({ getDrawerBottomContentIcon(status.identifier) }, R.string.drawer_status, R.string.tutorial_drawer_status_description), after = { Tutorial.markShown(settings, R.string.setting_tutorial_drawer); drawer.closeDrawer() })
            }

    // Saves the drawer's state into outState; init restores it from the bundle passed to
    // withSavedInstance.
    fun onSaveInstanceState(outState: Bundle): Bundle? =
            drawer.saveInstanceState(outState)

    // Regular items use their position in the item list as their identifier. The gaps 0, 3, 6, 10
    // and 13 are the section headers. Sticky footer items start at 100 so
    // getDrawerBottomContentView can subtract it.
    companion object {

        const val DRAWER_ITEM_MANAGE_PATTERNS: Long = 1
        const val DRAWER_ITEM_MANAGE_PATTERNS_ADD: Long = 2
        const val DRAWER_ITEM_QUIET_HOURS_TOGGLE: Long = 4
        const val DRAWER_ITEM_QUIET_HOURS: Long = 5
        const val DRAWER_ITEM_HISTORY: Long = 7
        const val DRAWER_ITEM_REMINDERS: Long = 8
        const val DRAWER_ITEM_CHANGELOG: Long = 9
        const val DRAWER_ITEM_EXPORT: Long = 12
        const val DRAWER_ITEM_IMPORT: Long = 11
        const val DRAWER_ITEM_ADVANCED_SETTINGS: Long = 15
        const val DRAWER_ITEM_TUTORIALS: Long = 14
        const val DRAWER_ITEM_STATUS: Long = 100
        const val DRAWER_ITEM_FAQ: Long = 101
    }
}
