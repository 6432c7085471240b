/*
 * Provides the shared screen for editing one event handler. It inflates a common layout, builds
 * one row object per editable setting bound to the subclass's editor, requests the permissions
 * those rows declare, and routes permission and activity results back to them. Subclasses supply
 * the editor, menu helper, title, icon and optional tutorials, and run their own setup through
 * doOnCreate before the rows are forced. Sub-handlers are refreshed on every resume. On back, a
 * help dialog can step in when a handler that was new at opening is no longer reported as new by
 * the editor.
 */
package com.talvevel.vibrationcontrol.view.handler

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.handler.configuration.CompatibilityModeEditor
import com.talvevel.vibrationcontrol.event.handler.configuration.CooldownEditor
import com.talvevel.vibrationcontrol.event.handler.configuration.EventHandlerEditor
import com.talvevel.vibrationcontrol.event.handler.configuration.PatternEditor
import com.talvevel.vibrationcontrol.event.handler.configuration.ReminderEditor
import com.talvevel.vibrationcontrol.event.handler.configuration.RingerModeEditor
import com.talvevel.vibrationcontrol.event.handler.configuration.RingtoneEditor
import com.talvevel.vibrationcontrol.event.handler.configuration.SubHandlersEditor
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandler
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.HelpDialog
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.util.Permissions
import com.talvevel.vibrationcontrol.util.extensions.activity.setupToolbar
import com.talvevel.vibrationcontrol.util.extensions.activity.animateRows
import com.talvevel.vibrationcontrol.util.tutorial.Tutorial
import com.talvevel.vibrationcontrol.util.tutorial.Tutorials
import com.talvevel.vibrationcontrol.view.handler.helpers.comptibilitymode.CompatibilityModeHandlerRow
import com.talvevel.vibrationcontrol.view.handler.helpers.cooldown.CooldownHandlerRow
import com.talvevel.vibrationcontrol.view.handler.helpers.pattern.PatternHandlerRows
import com.talvevel.vibrationcontrol.view.handler.helpers.reminder.ReminderHandlerRow
import com.talvevel.vibrationcontrol.view.handler.helpers.ringermode.RingerModeHandlerRow
import com.talvevel.vibrationcontrol.view.handler.helpers.ringtone.RingtoneHandlerRow
import com.talvevel.vibrationcontrol.view.handler.helpers.ringtone.RingtoneViewHelper
import com.talvevel.vibrationcontrol.view.handler.helpers.subhandlers.SubHandlersList
import com.talvevel.vibrationcontrol.view.handler.helpers.text.TextDisplayRow
import com.talvevel.vibrationcontrol.view.handler.subhandler.SubHandlerEditNavigation
import com.talvevel.vibrationcontrol.viewhelpers.menu.HandlerEditMenuHelper

/**
 * SH fixes the sub-handler kind the editor and sub-handler list work with, and packageOption, when
 * present, becomes the name row's subtitle and is passed to the ringer mode row.
 */
abstract class AbstractHandlerEditActivity<SH: SubHandler> (
        val type: Event.Type,
        val subHandlerNavigation: SubHandlerEditNavigation<in SH>,
        val packageOption: Option<String> = Option.None())
    : AppCompatActivity() {

    companion object {
        /**
         * PatternHandlerRows.PERMISSION_IN_CALL_PATTERN_SET_RESULT is also handled, as a pattern-only
         * request code.
         */
        const val PERMISSION_RESULT = 17
    }

    val settings: Settings by lazy { Settings(this) }

    /**
     * Each row casts this editor to its own editor interface. Because onCreate forces the pattern,
     * ringtone, reminder, cooldown, ringer mode and compatibility mode rows, the editor must
     * implement all of those interfaces or the cast throws there. SubHandlersEditor is needed only
     * once onResume touches subHandlers.
     */
    abstract val editor: EventHandlerEditor<SH>

    abstract val menuHelper: HandlerEditMenuHelper
    abstract val handlerTitle: String
    abstract val icon: Drawable
    abstract val tutorials: Iterable<Tutorial>?

    // Whether the handler was new when the activity was opened
    val wasNew: Boolean by lazy { editor.isNew }

    /**
     * With packageOption empty, the subtitle becomes an empty string.
     */
    open val nameRow: TextDisplayRow by lazy {
        TextDisplayRow(
                findViewById<View>(R.id.row_name),
                handlerTitle,
                packageOption.getOrElse(""),
                icon)
    }

    /**
     * All rows look up their views under row_container, so none may be accessed before
     * setContentView runs in onCreate.
     */
    val patternRows: PatternHandlerRows by lazy {
        PatternHandlerRows(this,
                settings,
                editor as PatternEditor,
                findViewById<LinearLayout>(R.id.row_container).findViewById<View>(R.id.row_pattern))
    }

    val ringtoneRow: RingtoneHandlerRow by lazy {
        RingtoneHandlerRow(this,
                findViewById<LinearLayout>(R.id.row_container).findViewById<View>(R.id.row_ringtone),
                editor as RingtoneEditor)
    }

    val reminderRow: ReminderHandlerRow by lazy {
        ReminderHandlerRow(this,
                findViewById<LinearLayout>(R.id.row_container).findViewById<View>(R.id.row_reminder),
                editor as ReminderEditor)
    }

    val cooldownRow: CooldownHandlerRow by lazy {
        CooldownHandlerRow(findViewById<LinearLayout>(R.id.row_container).findViewById<View>(R.id.row_cooldown),
                editor as CooldownEditor)
    }

    /**
     * The ringer mode row drives two views, the ringer mode row and the do-not-disturb row.
     */
    val ringerModeRow: RingerModeHandlerRow by lazy {
        RingerModeHandlerRow(
                settings, this,
                findViewById<LinearLayout>(R.id.row_container).findViewById<View>(R.id.row_ringer_mode),
                findViewById<LinearLayout>(R.id.row_container).findViewById<View>(R.id.row_dnd),
                editor as RingerModeEditor,
                packageOption)
    }

    val compatibilityModeRow: CompatibilityModeHandlerRow by lazy {
        CompatibilityModeHandlerRow(
                findViewById<LinearLayout>(R.id.row_container).findViewById<View>(R.id.row_compatibility_mode),
                editor as CompatibilityModeEditor)
    }

    /**
     * Not forced in onCreate, so onResume builds this list on first access. The cast to
     * SubHandlersEditor<SH> is unchecked.
     */
    val subHandlers: SubHandlersList<SH> by lazy {
        SubHandlersList<SH>(
                this,
                settings,
                findViewById<LinearLayout>(R.id.row_container).findViewById<LinearLayout>(R.id.sub_pattern_container),
                editor as SubHandlersEditor<SH>,
                subHandlerNavigation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_handler)

        // The title is set only when setupToolbar returns a non-null value.
        setupToolbar()?.let { title = getString(R.string.activity_edit_sub_pattern_title) }

        // Created before doOnCreate so the subclass can add its own permissions. The pattern and
        // ringtone permissions are added at the end of onCreate, and the request goes out there.
        val permissionsRequired = Permissions.requestBuilder(this)

        doOnCreate(savedInstanceState, permissionsRequired)

        val rows = findViewById<LinearLayout>(R.id.row_container)
        // The callback given to animateRows runs the basic handler tutorials first, then the
        // subclass's tutorials.
        animateRows(rows) {
            Tutorial.Sequence(Tutorials.handlerBasics(settings, this, findViewById<Toolbar>(R.id.toolbar)))
                    .plus(tutorials)
                    .invoke(this)
        }

        // Initialize the rows now, while the editor still reflects the initial state
        wasNew
        // These plain reads only trigger each lazy initializer. They must come after
        // setContentView and doOnCreate.
        nameRow
        patternRows
        ringtoneRow
        reminderRow
        cooldownRow
        ringerModeRow
        compatibilityModeRow

        // A single request under PERMISSION_RESULT, so its result reaches both the pattern row and
        // the ringtone row in onRequestPermissionsResult.
        permissionsRequired.with(patternRows.permissions())
                .with(ringtoneRow.permissions())
                .request(PERMISSION_RESULT)
    }

    abstract fun doOnCreate(savedInstanceState: Bundle?, permissionsRequired: Permissions.RequestBuilder)

    override fun onResume() {
        // Runs on every resume, including the first one after onCreate, so the list reflects the
        // editor each time the screen comes back to the front.
        subHandlers.update()
        super.onResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result is forwarded to the ringtone row whatever its request code, so that row has
        // to ignore codes it does not own.
        ringtoneRow.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Request code 17 feeds both rows, 18 only the pattern row, and
     * RingtoneViewHelper.READ_STORAGE_PERMISSION only the ringtone row. Any other code is dropped
     * without calling super.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_RESULT
                || requestCode == PatternHandlerRows.PERMISSION_IN_CALL_PATTERN_SET_RESULT) {
            // A separate Permissions.result is built for each row, so with code 17 both rows get a
            // result built from the same permissions and grants.
            patternRows.onPermissionsResult(Permissions.result(settings, permissions, grantResults))
        }
        if (requestCode == PERMISSION_RESULT
                || requestCode == RingtoneViewHelper.READ_STORAGE_PERMISSION) {
            ringtoneRow.onPermissionsResult(Permissions.result(settings, permissions, grantResults))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return menuHelper.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Items the menu helper does not handle fall through to the lambda, which defers to the
        // default activity handling.
        return menuHelper.onSelected(item) {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // For example, a handler opened as new and then saved gives wasNew true and editor.isNew
        // false. With help enabled, the dialog is shown, and back completes only through its
        // callback. A handler opened as existing always goes straight back.
        if(wasNew
                && HelpDialog.isEnabled(settings)
                && !editor.isNew) {
            HelpDialog.show(
                    settings,
                    type,
                    handlerTitle) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }
}
