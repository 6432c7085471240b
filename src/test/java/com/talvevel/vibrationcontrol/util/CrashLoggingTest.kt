/*
 * Tests that a crash is remembered and raised on the next start. startInNewProcess clears Fabric's
 * singleton by reflection, so each launch starts crash reporting as a fresh process would. The
 * test calls the uncaught-exception handler that the launch installed, then starts again and
 * expects the crash flag and one crash dialog. That dialog's negative button must open the wizard,
 * and a third start must not ask again.
 */
package com.talvevel.vibrationcontrol.util

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.view.*
import com.talvevel.vibrationcontrol.view.main.MainActivity
import com.talvevel.vibrationcontrol.view.wizard.WizardActivity
import io.fabric.sdk.android.Fabric
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CrashLoggingTest {
    /**
     * The handler in place before the test. restore puts it back so later tests are unaffected.
     */
    private val handler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun restore() = Thread.setDefaultUncaughtExceptionHandler(handler)

    /** The app starts in a new process: crash reporting is not started yet. */
    private fun startInNewProcess(): MainActivity {
        Fabric::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        return launch(MainActivity::class.java).get()
    }

    /**
     * getShownDialogs keeps every dialog shown during the test, so this count is cumulative.
     */
    private fun crashDialogs() = ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>()
            .filter { it.texts().contains(str(R.string.dialog_crash_title)) }

    @Test
    fun theStartAfterACrashAsksOnceAndContactOpensTheWizard() {
        quietStart()
        // Cleared, so the handler read after the launch is the one the app installed.
        Thread.setDefaultUncaughtExceptionHandler(null)
        startInNewProcess()
        assertTrue(crashDialogs().isEmpty())
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("crash"))

        val main = startInNewProcess()
        assertTrue(settings.getBoolean(R.string.setting_log_crashed))
        crashDialogs().single().click(DialogAction.NEGATIVE)
        assertEquals(WizardActivity::class.java.name, main.next())

        startInNewProcess()
        // Still one in total, so the third start shows no new crash dialog.
        assertEquals(1, crashDialogs().size)
    }
}
