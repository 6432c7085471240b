/*
 * Robolectric tests record a vibration pattern by touching PatternInputTouch's touch area. Presses
 * and pauses take real time through Thread.sleep. The tests check the shadowed Vibrator, the step
 * graph in the XYPlot and the intent that Done sends to PatternEditActivity. The activity is
 * launched lazily on first use and torn down after each test.
 */
package com.talvevel.vibrationcontrol.view.pattern

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.androidplot.xy.XYPlot
import com.androidplot.xy.XYSeries
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.view.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PatternInputTouchTest {

    /**
     * Launched on first access, so a test's first touch or menu call starts the activity.
     */
    private val screen: ActivityController<PatternInputTouch> by lazy {
        quietStart()
        launch(PatternInputTouch::class.java)
    }

    private val a get() = screen.get()

    /** Stops the graph's redraw thread. */
    @After
    fun close() = screen.pause().stop().destroy().let { }

    private fun touch(action: Int) {
        val now = SystemClock.uptimeMillis()
        // Down time and event time are the same, at a fixed point inside the touch area.
        a.findViewById<View>(R.id.touch_area).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, 10f, 0))
    }

    private fun hold(ms: Long) {
        touch(MotionEvent.ACTION_DOWN)
        // Real time passes between down and up. The recorded lengths are at least that long, as
        // the first test checks.
        Thread.sleep(ms)
        touch(MotionEvent.ACTION_UP)
    }

    private val graph: XYSeries get() = a.findViewById<XYPlot>(R.id.dynamicXYPlot).registry.seriesList.single()

    @Test
    fun holdingVibratesAndRecordsAndDoneOpensTheEditorWithTheRecording() {
        touch(MotionEvent.ACTION_DOWN)
        assertTrue(vibrator.isVibrating)
        // A press starts a 10000 ms vibration, and the release stops it.
        assertEquals(10000L, vibrator.milliseconds)
        Thread.sleep(150)
        touch(MotionEvent.ACTION_UP)
        assertFalse(vibrator.isVibrating)
        Thread.sleep(100)
        hold(150)
        // The graph starts at 0, and each press adds a rise to 1 and a fall back to 0. Two presses
        // give nine points.
        assertEquals(listOf(0, 1, 1, 0, 0, 1, 1, 0, 0), (0 until graph.size()).map { graph.getY(it) })

        a.menu(R.id.menu_test)
        val played = vibrator.pattern
        // Five entries are played. The middle three are hold, gap and hold, each at least as long
        // as the sleeps around it.
        assertEquals(5, played.size)
        assertTrue(played[1] >= 150 && played[2] >= 100 && played[3] >= 150)
        assertEquals(-1, vibrator.repeat)

        a.menu(R.id.menu_done)
        val intent = a.nextIntent()
        assertEquals(PatternEditActivity::class.java.name, intent.component!!.className)
        // Done passes only those three middle values, as a new pattern, since edit is false.
        assertArrayEquals(played.copyOfRange(1, 4), intent.pattern.pattern)
        assertFalse(intent.getBooleanExtra("edit", true))
        assertTrue(a.isFinishing)
    }

    @Test
    fun resetForgetsTheRecordingSoDoneOpensNothing() {
        hold(50)
        a.menu(R.id.menu_reset)
        // Reset leaves the graph with one point.
        assertEquals(1, graph.size())

        a.menu(R.id.menu_done)
        // With nothing recorded, Done starts no activity but still finishes.
        assertNull(a.next())
        assertTrue(a.isFinishing)
    }
}
