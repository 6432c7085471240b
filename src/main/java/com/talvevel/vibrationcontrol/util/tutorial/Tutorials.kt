/*
 * Keeps the settings keys for each in-app tutorial and builds the steps that highlight views one
 * by one. The keys are string resource ids. They are passed to Tutorial.canShow and
 * Tutorial.markShown and cleared directly with Settings.unset, so the Settings instance carries
 * all tutorial state. init asks once whether to keep tutorials on. Each screen builder then gives
 * Tutorial.invoke a key and a block that chains Tutorial steps with +. Each chain's last step
 * marks its key shown in its after callback.
 */
package com.talvevel.vibrationcontrol.util.tutorial

import android.app.Activity
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView

import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.extensions.invoke
import com.talvevel.vibrationcontrol.util.extensions.dialog.setNegative
import com.talvevel.vibrationcontrol.util.extensions.dialog.setPositive
import com.talvevel.vibrationcontrol.util.extensions.scrollview.scrollToIfNotVisible
import com.talvevel.vibrationcontrol.util.extensions.scrollview.scrollToStart

object Tutorials {
    /**
     * Shared by every toolbar menu step below, while rowTargetSize is used for steps that point at
     * list or form rows.
     */
    val menuTargetSize = Tutorial.TargetSize(26, false)
    val rowTargetSize = Tutorial.TargetSize(33, false)

    /**
     * Each value is used as a key in Settings, not shown as text; reset passes it straight to
     * settings.unset.
     */
    @JvmField val DRAWER = R.string.setting_tutorial_drawer
    @JvmField val FLOATING_MAIN = R.string.setting_tutorial_floating_main
    @JvmField val FLOATING_PATTERN_LIST = R.string.setting_tutorial_floating_pattern_list
    @JvmField val FLOATING_PHONE = R.string.setting_tutorial_floating_call
    @JvmField val FLOATING_SMS_MMS = R.string.setting_tutorial_floating_sms_mms_call
    @JvmField val FLOATING_WHATSAPP = R.string.setting_tutorial_floating_whatsapp
    @JvmField val HANDLER_BASICS = R.string.setting_tutorial_handler_basics
    @JvmField val PATTERN_EDIT = R.string.setting_tutorial_pattern_edit
    @JvmField val PATTERN_LIST = R.string.setting_tutorial_pattern_list
    @JvmField val PATTERN_TOUCH = R.string.setting_tutorial_pattern_touch_new
    @JvmField val SUBHANDLER_INHERITANCE = R.string.setting_tutorial_subhandler_inheritance

    /**
     * Calls that pass no ids check, disable or reset every tutorial here, in this order.
     */
    private val all = listOf(
        FLOATING_MAIN, DRAWER,
        HANDLER_BASICS, SUBHANDLER_INHERITANCE,
        FLOATING_PHONE, FLOATING_SMS_MMS, FLOATING_WHATSAPP,
        PATTERN_LIST, FLOATING_PATTERN_LIST, PATTERN_EDIT, PATTERN_TOUCH
    )

    // No tutorials given means every tutorial
    private fun orAll(ints: IntArray) = if (ints.isEmpty()) all else ints.toList()

    /**
     * True if at least one of the given tutorials can still show; with no ids it checks all
     * eleven.
     */
    fun partiallyActive(settings: Settings, vararg tutorial: Int) = orAll(tutorial).any { Tutorial.canShow(settings, it) }
    /**
     * Needs every given tutorial to be showable. For example, after disable(settings, DRAWER) this
     * returns false for the no-argument call while partiallyActive still returns true.
     */
    fun active(settings: Settings, vararg tutorial: Int) = orAll(tutorial).all { Tutorial.canShow(settings, it) }
    /**
     * Marks each listed tutorial as shown; called with no ids from init's negative button, which
     * turns off every tutorial.
     */
    fun disable(settings: Settings, vararg tutorial: Int) = orAll(tutorial).forEach { Tutorial.markShown(settings, it) }
    fun reset(settings: Settings, vararg tutorial: Int) = orAll(tutorial).forEach {
        // Removes the stored value for this key, so Tutorial.canShow sees it as never set.
        settings.unset(it)
        // Set inside the loop, so it is written once per id. Calling with no ids still resets all
        // eleven and sets the flag, which makes init skip its dialog.
        settings.setBoolean(R.string.setting_tutorial_reset, true)
    }

    /**
     * Chooses one of three paths, and every path calls onClosed. If the reset flag is set, it
     * calls onClosed at once. If every tutorial is still showable, it shows a dialog first.
     * Otherwise it calls onClosed with no dialog.
     */
    @JvmStatic fun init(settings: Settings, onClosed: () -> Unit) {
        val context = settings.context
        // Checked before active, so a user who reset tutorials is not asked again whether to
        // enable them.
        if (settings.getBoolean(R.string.setting_tutorial_reset))
            onClosed()
        else if (active(settings))
            // Not cancelable, so back presses and outside taps do not dismiss it. onClosed is
            // reached only through one of the two buttons.
            MaterialStyledDialog.Builder(context)
                .setTitle(R.string.dialog_tutorial_init_title)
                .setDescription(R.string.dialog_tutorial_init_description)
                .setPositive(R.string.dialog_tutorial_init_enable) { onClosed() }
                .setNegative(R.string.dialog_tutorial_init_disable) {
                    // Runs before onClosed, so whatever onClosed starts already sees every
                    // tutorial marked shown.
                    disable(settings)
                    onClosed()
                }
                .setHeaderColor(R.color.gv_app)
                .setIcon(GoogleMaterial.Icon.gmd_live_help.invoke(context))
                .withDialogAnimation(true)
                .withIconAnimation(false)
                .setCancelable(false)
                .show()
        else
            onClosed()
    }

    //region General
    @JvmStatic fun patternEdit(settings: Settings, activity: Activity,
                               toolbar: Toolbar) = Tutorial.invoke(settings, PATTERN_EDIT) {
        (Tutorial(Tutorial.Target({ activity.findViewById<View>(R.id.row_name) }, R.string.activity_pattern_edit_name_title, R.string.tutorial_pattern_edit_name_description, targetSize = rowTargetSize))
            + Tutorial(Tutorial.Target({ activity.findViewById<LinearLayout>(R.id.pattern_lines).getChildAt(0) }, R.string.tutorial_pattern_edit_rows_title, R.string.tutorial_pattern_edit_rows_description, targetSize = rowTargetSize))
            + Tutorial(
                Tutorial.Target({ toolbar.findViewById<View>(R.id.menu_test) }, R.string.menu_test, R.string.tutorial_pattern_edit_test_description, targetSize = menuTargetSize),
                after = { Tutorial.markShown(settings, PATTERN_EDIT) }
            )
            + Tutorial(
                Tutorial.Target({ toolbar.findViewById<View>(R.id.menu_save) }, R.string.menu_save, R.string.tutorial_pattern_edit_save_description, targetSize = menuTargetSize),
                after = { Tutorial.markShown(settings, PATTERN_EDIT) }
            ))
    }

    /**
     * Two steps: the first pattern row, then the restore-defaults menu item. getChildAt(0) runs
     * inside the lambda, when the target is asked for its view, and returns null if the list has
     * no rows at that moment.
     */
    @JvmStatic fun patternList(settings: Settings, activity: Activity,
                               toolbar: Toolbar) = Tutorial.invoke(settings, PATTERN_LIST) {
        (Tutorial(Tutorial.Target({ activity.findViewById<RecyclerView>(R.id.pattern_list).getChildAt(0) }, R.string.tutorial_pattern_list_pattern_row_title, R.string.tutorial_pattern_list_pattern_row_description, targetSize = rowTargetSize))
            + Tutorial(
                Tutorial.Target({ toolbar.findViewById<View>(R.id.menu_restore_default_patterns) }, R.string.menu_pattern_list_restore_defaults, R.string.tutorial_pattern_list_restore_defaults_description, targetSize = menuTargetSize),
                after = { Tutorial.markShown(settings, PATTERN_LIST) }
            ))
    }

    /**
     * Four steps in a fixed order: input button, reset, test, then done. Only the done step's
     * after marks PATTERN_TOUCH shown. The button step passes no targetSize, so it uses Target's
     * default.
     */
    @JvmStatic fun patternTouch(settings: Settings, activity: Activity,
                                toolbar: Toolbar) = Tutorial.invoke(settings, PATTERN_TOUCH) {
        (Tutorial(Tutorial.Target({ activity.findViewById<RelativeLayout>(R.id.button) }, R.string.activity_pattern_input_explain, R.string.tutorial_pattern_touch_new_input_description))
            + Tutorial(Tutorial.Target({ toolbar.findViewById<View>(R.id.menu_reset) }, R.string.activity_pattern_input_reset, R.string.tutorial_pattern_touch_new_reset_description, targetSize = menuTargetSize))
            + Tutorial(Tutorial.Target({ toolbar.findViewById<View>(R.id.menu_test) }, R.string.menu_test, R.string.tutorial_pattern_touch_new_test_description, targetSize = menuTargetSize))
            + Tutorial(
                Tutorial.Target({ toolbar.findViewById<View>(R.id.menu_done) }, R.string.activity_pattern_input_done, R.string.tutorial_pattern_touch_new_done_description, targetSize = menuTargetSize),
                after = { Tutorial.markShown(settings, PATTERN_TOUCH) }
            ))
    }


    fun handlerBasics(settings: Settings, activity: Activity,
                      toolbar: Toolbar) = Tutorial.invoke(settings, HANDLER_BASICS) {
        (Tutorial(Tutorial.Target({ activity.findViewById<View>(R.id.row_pattern).findViewById<CardView>(R.id.top_row) }, R.string.activity_edit_handler_pattern_title, R.string.tutorial_pattern_description, targetSize = rowTargetSize))
            + Tutorial(Tutorial.Target({
                // Searches only inside the row_pattern subtree, so the screen-on row is found
                // under that container.
                activity.findViewById<View>(R.id.row_pattern).findViewById<View>(R.id.row_pattern_screen_on) },
                R.string.activity_edit_handler_pattern_screen_on_title, R.string.tutorial_pattern_screen_on_description, targetSize = rowTargetSize))
            + Tutorial(Tutorial.Target({
                // Same scoped lookup under row_pattern, here for the in-call row.
                activity.findViewById<View>(R.id.row_pattern).findViewById<View>(R.id.row_pattern_in_call) },
                R.string.activity_edit_handler_pattern_in_call_title, R.string.tutorial_pattern_in_call_description, targetSize = rowTargetSize))
            + Tutorial(Tutorial.Target({ activity.findViewById<View>(R.id.row_ringer_mode)?.takeIf { it.visibility == View.VISIBLE } }, R.string.activity_edit_handler_ringer_modes_title, R.string.tutorial_ringer_mode_description, targetSize = rowTargetSize),
                before = {
                    val scroller = activity.findViewById<ScrollView>(R.id.content_scrollview)
                    val content = activity.findViewById<View>(R.id.row_ringer_mode)
                    scroller.scrollToIfNotVisible(content)
                })
            + Tutorial(Tutorial.Target({ activity.findViewById<View>(R.id.row_compatibility_mode)?.takeIf { it.visibility == View.VISIBLE } }, R.string.activity_edit_handler_compatibility_mode_title, R.string.tutorial_compatibility_mode_description, targetSize = rowTargetSize),
                before = {
                    val scroller = activity.findViewById<ScrollView>(R.id.content_scrollview)
                    val content = activity.findViewById<View>(R.id.row_compatibility_mode)
                    scroller.scrollToIfNotVisible(content)
                })
            + Tutorial(Tutorial.Target({ activity.findViewById<View>(R.id.row_cooldown)?.takeIf { it.visibility == View.VISIBLE } }, R.string.activity_edit_handler_cooldown_title, R.string.tutorial_cooldown_description, targetSize = rowTargetSize),
                before = {
                    val scroller = activity.findViewById<ScrollView>(R.id.content_scrollview)
                    val content = activity.findViewById<View>(R.id.row_cooldown)
                    scroller.scrollToIfNotVisible(content)
                },
                after = {
                    val scroller = activity.findViewById<ScrollView>(R.id.content_scrollview)
                    scroller.scrollToStart()
                })
            + Tutorial(Tutorial.Target(toolbar.findViewById<View>(R.id.menu_test), R.string.tutorial_handler_test_title, R.string.tutorial_handler_test_description, targetSize = menuTargetSize))
            + Tutorial(
                Tutorial.Target(toolbar.findViewById<View>(R.id.menu_help), R.string.tutorial_help_title, R.string.tutorial_help_description, targetSize = menuTargetSize),
                after = { Tutorial.markShown(settings, HANDLER_BASICS) }
            ))
    }
    //endregion

}
