/*
 * Drives the per-app handler editor for a single app, opened through goToApp from a bare host
 * activity. Its rows set the pattern, the cooldown and logging, and each is read back from the
 * stored sub-handler. Leaving the screen then shows a help dialog that must be confirmed before
 * the screen finishes.
 */
package com.talvevel.vibrationcontrol.view.handler

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.AppsEventHandler
import com.talvevel.vibrationcontrol.pattern.PatternUtil
import com.talvevel.vibrationcontrol.view.*
import com.talvevel.vibrationcontrol.view.handler.subhandler.AppHandlerEditActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppHandlerEditActivityTest {

    /**
     * Each use reads settings again, so every assertion sees what the screen has stored. single
     * fails if the app has no sub-handler or more than one.
     */
    private val mail get() = AppsEventHandler.editor(settings).subHandlers.single { it.packageName == "com.example.mail" }

    @Before
    fun setUp() = quietStart()

    private fun open(): AppHandlerEditActivity {
        // goToApp needs an activity to start from, and a bare one is enough; follow then launches
        // the intent it started.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppHandlerEditActivity.goToApp(host, "com.example.mail", "Mail")
        return host.follow(AppHandlerEditActivity::class.java)
    }

    @Test
    fun appRowsCooldownMinimumAndHelpOnLeaving() {
        val a = open()
        val name = a.findViewById<View>(R.id.row_name)
        assertEquals("Mail" to "com.example.mail", a.rowTitle(R.id.row_name) to name.findViewById<TextView>(R.id.description).text.toString())

        a.tap(R.id.row_pattern, R.id.top_row)
        choose(1)
        assertEquals(PatternUtil.getPatterns(settings)[1], mail.pattern)

        // The pickers are set to 0 and 1, so a cooldown of 1 is stored first. A dialog then names
        // a minimum of 2, and confirming it raises the stored cooldown to 2.
        a.setNumbers(R.id.row_cooldown, 0, 1)
        assertEquals(1, mail.data.cooldown)
        assertTrue(dialog!!.texts().contains(str(R.string.dialog_cooldown_minimum_app_description, 2)))
        dialog!!.click(DialogAction.POSITIVE)
        assertEquals(2, mail.data.cooldown)

        a.logByTheNameRow()
        assertTrue(mail.logging)

        // Going back does not finish the screen at once: the help dialog comes first, and only its
        // positive button finishes the screen.
        a.onBackPressed()
        idle()
        assertTrue(dialog!!.texts().contains(str(R.string.dialog_help_disable_vibrations_title, "Mail")))
        dialog!!.click(DialogAction.POSITIVE)
        assertTrue(a.isFinishing)
    }
}
