/*
 * Base screen for editing one sub handler. It inflates a shared layout and lazily builds one row
 * helper per setting section, each bound to a view inside the row container and to the subclass's
 * editor cast to the matching editor interface. In onCreate it sets up the toolbar, runs the
 * tutorials after the rows animate, lets the subclass add to one permission request, forces every
 * row to exist and then sends that request. Activity results and permission results are routed
 * back to the ringtone and pattern rows.
 */
package com.talvevel.vibrationcontrol.view.handler.subhandler

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.configuration.CooldownEditor
import com.talvevel.vibrationcontrol.event.handler.configuration.PatternEditor
import com.talvevel.vibrationcontrol.event.handler.configuration.ReminderEditor
import com.talvevel.vibrationcontrol.event.handler.configuration.RingerModeEditor
import com.talvevel.vibrationcontrol.event.handler.configuration.RingtoneEditor
import com.talvevel.vibrationcontrol.event.handler.configuration.SubHandlerEditor
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandler
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.util.Permissions
import com.talvevel.vibrationcontrol.util.extensions.activity.animateRows
import com.talvevel.vibrationcontrol.util.extensions.activity.setupToolbar
import com.talvevel.vibrationcontrol.util.extensions.scrollview.scrollToIfNotVisible
import com.talvevel.vibrationcontrol.util.extensions.scrollview.scrollToStart
import com.talvevel.vibrationcontrol.util.tutorial.Tutorial
import com.talvevel.vibrationcontrol.util.tutorial.Tutorials
import com.talvevel.vibrationcontrol.view.handler.helpers.cooldown.CooldownHandlerRow
import com.talvevel.vibrationcontrol.view.handler.helpers.pattern.PatternHandlerRows
import com.talvevel.vibrationcontrol.view.handler.helpers.reminder.ReminderHandlerRow
import com.talvevel.vibrationcontrol.view.handler.helpers.ringermode.RingerModeHandlerRow
import com.talvevel.vibrationcontrol.view.handler.helpers.ringtone.RingtoneHandlerRow
import com.talvevel.vibrationcontrol.view.handler.helpers.ringtone.RingtoneViewHelper
import com.talvevel.vibrationcontrol.viewhelpers.menu.HandlerEditMenuHelper

abstract class AbstractSubHandlerEditActivity<SH : SubHandler> : AppCompatActivity() {

    val settings: Settings by lazy { Settings(this) }

    /**
     * Each row calls findViewById, so it must not be touched before setContentView. Each row also
     * casts editor to a specific interface, which throws ClassCastException if the subclass's
     * editor lacks it.
     */
    val patternRows: PatternHandlerRows by lazy { PatternHandlerRows(this, settings, editor as PatternEditor, findViewById<LinearLayout>(R.id.row_container).findViewById(R.id.row_pattern)) }
    val ringtoneRow: RingtoneHandlerRow by lazy { RingtoneHandlerRow(this, findViewById<LinearLayout>(R.id.row_container).findViewById(R.id.row_ringtone), editor as RingtoneEditor) }
    val reminderRow: ReminderHandlerRow by lazy { ReminderHandlerRow(this, findViewById<LinearLayout>(R.id.row_container).findViewById(R.id.row_reminder), editor as ReminderEditor) }
    /**
     * This row also reads packageOption, so a subclass override of packageOption is what this row
     * receives.
     */
    val ringerModeRow: RingerModeHandlerRow by lazy { RingerModeHandlerRow(settings, this, findViewById<LinearLayout>(R.id.row_container).findViewById(R.id.row_ringer_mode), findViewById<LinearLayout>(R.id.row_container).findViewById(R.id.row_dnd), editor as RingerModeEditor, packageOption) }
    val cooldownRow: CooldownHandlerRow by lazy { CooldownHandlerRow(findViewById<LinearLayout>(R.id.row_container).findViewById(R.id.row_cooldown), editor as CooldownEditor) }

    /**
     * To satisfy the row casts above, this editor must implement PatternEditor, RingtoneEditor,
     * ReminderEditor, RingerModeEditor and CooldownEditor.
     */
    abstract val editor: SubHandlerEditor<SH, *>
    abstract val menuHelper: HandlerEditMenuHelper
    /**
     * Points at the ringer mode row's icon and first scrolls that row into view. When it finishes,
     * it scrolls back to the top and records the tutorial as shown under its setting key.
     */
    open val tutorials: Tutorial.Sequence? by lazy {
        Tutorial.invoke(settings, R.string.setting_tutorial_subhandler_inheritance) {
            Tutorial(
                Tutorial.Target(findViewById<View>(R.id.row_ringer_mode).findViewById<ImageView>(R.id.icon), R.string.tutorial_inheritance_title, R.string.tutorial_inheritance_description),
                { findViewById<ScrollView>(R.id.content_scrollview).scrollToIfNotVisible(findViewById(R.id.row_ringer_mode)) },
                {
                    findViewById<ScrollView>(R.id.content_scrollview).scrollToStart()
                    Tutorial.markShown(settings, R.string.setting_tutorial_subhandler_inheritance)
                }
            )
        }
    }

    /**
     * Defaults to None; subclasses may override it to give the ringer mode row a package.
     */
    open val packageOption: Option<String> = Option.None()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_sub_handler)
        // The title is set only when setupToolbar returns non-null.
        setupToolbar()?.let { title = getString(R.string.activity_edit_sub_pattern_title)}
        // Once the rows have animated, the handler basics tutorial runs first, followed by this
        // class's tutorials, which may be null.
        animateRows(findViewById(R.id.row_container)) { Tutorial.Sequence.invoke(Tutorials.handlerBasics(settings, this, findViewById<Toolbar>(R.id.toolbar))).plus(tutorials).invoke(this) }

        val permissionsRequired = Permissions.requestBuilder(this)
        // The subclass runs before the rows are forced, so it can add its own permissions to the
        // same builder before the single request below.
        doOnCreate(savedInstanceState, permissionsRequired)
        // Force creation of all lazily built rows
        patternRows.let {}
        ringtoneRow.let {}
        reminderRow.let {}
        ringerModeRow.let {}
        cooldownRow.let {}

        // The pattern row's permissions are merged in, and the whole request uses
        // PERMISSION_RESULT, so its result reaches both rows.
        permissionsRequired.with(patternRows.permissions()).request(PERMISSION_RESULT)
    }

    abstract fun doOnCreate(bundle: Bundle?, permissions: Permissions.RequestBuilder)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The ringtone row sees every result whatever the request code, so any filtering is left
        // to it.
        ringtoneRow.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The shared code reaches both rows, while each row's own code reaches only that row; for
        // example, READ_STORAGE_PERMISSION reaches just ringtoneRow. The result is parsed
        // separately for each row, and super is not called.
        if (requestCode == PERMISSION_RESULT || requestCode == PatternHandlerRows.PERMISSION_IN_CALL_PATTERN_SET_RESULT)
            patternRows.onPermissionsResult(Permissions.result(settings, permissions, grantResults))
        if (requestCode == PERMISSION_RESULT || requestCode == RingtoneViewHelper.READ_STORAGE_PERMISSION)
            ringtoneRow.onPermissionsResult(Permissions.result(settings, permissions, grantResults))
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean = menuHelper.onCreateOptionsMenu(menu)
    /**
     * The menu helper receives the default handling as a fallback.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = menuHelper.onSelected(item) { super.onOptionsItemSelected(item) }

    companion object {
        /**
         * Request code for the combined request sent in onCreate, which onRequestPermissionsResult
         * delivers to both rows.
         */
        const val PERMISSION_RESULT = 17
    }
}
