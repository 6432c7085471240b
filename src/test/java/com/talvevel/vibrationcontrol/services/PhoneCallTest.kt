/*
 * Checks how incoming calls drive vibration, with the listener service run as the system runs it.
 * Robolectric's shadow telephony moves the call state through ringing, off-hook and idle, and
 * after each step the test reads the shadow vibrator and the stored in-call flag. The tests cover
 * the call pattern looping while ringing and the in-call pattern for notifications during a call,
 * a call cutting into queued notifications, the contact and private-number sub-handlers, and
 * do-not-disturb filters and quiet hours. Every test sets its handlers through their editors
 * before calling startService.
 */
package com.talvevel.vibrationcontrol.services

import android.app.NotificationManager
import android.telephony.TelephonyManager
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.handler.PhoneRingingEventHandler
import com.talvevel.vibrationcontrol.event.handler.ringermode.DoNotDisturbMode
import com.talvevel.vibrationcontrol.event.handler.ringermode.RingerMode
import com.talvevel.vibrationcontrol.event.handler.ringermode.RingerModes
import com.talvevel.vibrationcontrol.event.handler.subhandler.ContactSubHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.PrivateNumberSubHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandlerData
import com.talvevel.vibrationcontrol.event.handler.subhandler.TransientContact
import com.talvevel.vibrationcontrol.pattern.Pattern
import com.talvevel.vibrationcontrol.util.History
import com.talvevel.vibrationcontrol.util.Option
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneCallTest : ServiceTestBase() {
    /**
     * A getter, so each use reads the shadow of the current TelephonyManager.
     */
    private val telephony get() = shadowOf(ctx.getSystemService(TelephonyManager::class.java))
    /**
     * The stored in-call flag, which these tests expect to be set from ringing until the call goes
     * idle.
     */
    private fun inCall() = settings.getBoolean(R.string.setting_phone_in_call)

    /**
     * A null number is how the third test reaches the private-number sub-handler.
     */
    private fun ring(number: String?) = telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, number)

    @Test
    fun ringingLoopsTheCallPatternUntilAnsweredThenNotificationsUseTheInCallPattern() {
        PhoneRingingEventHandler.editor(settings).pattern = CALL
        // The app handler gets an in-call pattern, so the notification posted during the call has
        // a pattern to switch to.
        appHandler { patternInCall = Option.Some(IN_CALL) }
        startService()

        ring("5550000")
        assertTrue(inCall())
        assertArrayEquals(CALL.completePattern, vibrator.pattern)
        // A repeat index of 0 makes the vibrator loop the whole waveform from its first entry, so
        // it rings until the call state changes.
        assertEquals(0, vibrator.repeat)
        assertTrue(vibrator.isVibrating)

        // Answering stops the ring vibration, but the in-call flag must stay set until the call is
        // idle.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        assertFalse(vibrator.isVibrating)
        assertTrue(inCall())
        post("During the call")
        // The queue handles notifications on its own thread, so the test runs the main looper
        // until the entry reaches History.
        until { History.list().isNotEmpty() }
        // single() also checks that exactly one entry was recorded.
        assertTrue(History.list().single().isInCallPattern)
        assertArrayEquals(IN_CALL.completePattern, vibrator.pattern)

        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        assertFalse(inCall())
    }

    @Test
    fun aCallDuringANotificationStopsTheQueueAndKeepsRinging() {
        PhoneRingingEventHandler.editor(settings).pattern = CALL
        appHandler()
        startService()
        // Two notifications are queued, and waiting for the first entry means the queue is still
        // busy when the call arrives.
        post("First")
        post("Second")
        until { History.list().isNotEmpty() }
        ring("5550000")
        // settle waits until the queue thread has ended, so the count below is final.
        settle()
        // Only the first notification is recorded: the ringing call stops the queue before the
        // second is handled.
        assertEquals(1, History.list().size)
        assertArrayEquals(CALL.completePattern, vibrator.pattern)
        assertTrue(vibrator.isVibrating)
    }

    @Test
    fun contactAndPrivateNumberSubHandlersTakeOverAndIdleStopsRinging() {
        val bob = Pattern(longArrayOf(100, 100))
        val private = Pattern(longArrayOf(50, 50, 50))
        PhoneRingingEventHandler.editor(settings).pattern = CALL
        // Contact "7" is the one the test Contacts provider answers, with BOB_NUMBER written with
        // spaces.
        PhoneRingingEventHandler.subEditor(settings, ContactSubHandler(Event.Type.PhoneRinging, TransientContact("7", settings), SubHandlerData.empty()))
            .pattern = bob
        PhoneRingingEventHandler.subEditor(settings, PrivateNumberSubHandler.empty(Event.Type.PhoneRinging)).pattern = private
        startService()

        // Each pair is the number rung and the expected pattern. "+491701234567" is the contact's
        // number without spaces, and the test expects it to match anyway. A null number expects
        // the private pattern, and any other number falls back to CALL.
        for ((number, pattern) in listOf("+491701234567" to bob, null to private, "5550000" to CALL)) {
            ring(number)
            assertArrayEquals(pattern.completePattern, vibrator.pattern)
            assertTrue(vibrator.isVibrating)
            // Going idle between rounds stops the ring, so each round starts with a still
            // vibrator.
            telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
            assertFalse(vibrator.isVibrating)
        }
    }

    @Test
    fun dndModesAndQuietHoursDecideForCalls() {
        PhoneRingingEventHandler.editor(settings).pattern = CALL
        // PRIORITY is the only do-not-disturb mode allowed for calls.
        PhoneRingingEventHandler.editor(settings).ringerModes = RingerModes(RingerMode.DEFAULT, setOf(DoNotDisturbMode.PRIORITY))
        startService()
        val notificationManager = ctx.getSystemService(NotificationManager::class.java)!!
        // Android refuses setInterruptionFilter without notification policy access.
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true)
        // Rings once, records whether the vibrator started, then ends the call so the next check
        // starts from idle.
        fun rings() = ring("5550000").let { vibrator.isVibrating }.also { telephony.setCallState(TelephonyManager.CALL_STATE_IDLE) }

        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS)
        // ALARMS is not an allowed mode, so the call stays silent, while PRIORITY lets it ring.
        assertFalse(rings())
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        assertTrue(rings())

        // Quiet hours spanning the current time silence the call even under PRIORITY, until the
        // allow-calls setting is turned on.
        quietHoursNow()
        assertFalse(rings())
        settings.setBoolean(R.string.setting_quiet_hours_allow_calls_enabled, true)
        assertTrue(rings())
    }
}
