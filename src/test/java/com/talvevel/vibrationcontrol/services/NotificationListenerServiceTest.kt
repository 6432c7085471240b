package com.talvevel.vibrationcontrol.services

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.BatteryManager
import android.provider.Settings.Secure
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.handler.AppsEventHandler
import com.talvevel.vibrationcontrol.event.handler.WhatsAppEventHandler
import com.talvevel.vibrationcontrol.event.handler.ringermode.RingerMode
import com.talvevel.vibrationcontrol.event.handler.ringermode.RingerModes
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandlerData
import com.talvevel.vibrationcontrol.event.handler.subhandler.TransientContact
import com.talvevel.vibrationcontrol.notifications.com.whatsapp.WhatsAppContactPickedSubHandler
import com.talvevel.vibrationcontrol.notifications.com.whatsapp.WhatsAppGroupSubHandler
import com.talvevel.vibrationcontrol.notifications.com.whatsapp.WhatsAppGroupsSubHandler
import com.talvevel.vibrationcontrol.pattern.Pattern
import com.talvevel.vibrationcontrol.storage.Exporter
import com.talvevel.vibrationcontrol.storage.Importer
import com.talvevel.vibrationcontrol.util.Alarms
import com.talvevel.vibrationcontrol.util.History
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.util.notifications.GoodVibrationsEventNotification
import com.talvevel.vibrationcontrol.util.notifications.GoodVibrationsStartNotification
import com.talvevel.vibrationcontrol.view.handler.subhandler.AppHandlerEditActivity
import com.talvevel.vibrationcontrol.view.list.RemindersActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NotificationListenerServiceTest : ServiceTestBase() {
    /**
     * A getter, so each read takes a fresh shadow of the NotificationManager.
     */
    private val notifications get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    private val ringtone = Uri.parse("content://media/internal/audio/media/7")
    /**
     * Filled by the create listener at 667 in creation order, so players[1] is the player created
     * for the second notification.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()

    /**
     * The event notification carries the handler name, "Mail", as its text.
     */
    private fun eventNotificationShown() = notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TEXT) == "Mail" }

    @Test
    fun appNotificationVibratesRingsIsRecordedNotifiedAndReminded() {
        // Gives the shadow player a 2000 ms duration for the ringtone URI, so playing it can go
        // ahead in the test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, ringtone), ShadowMediaPlayer.MediaInfo(2000, 0))
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow -> players += shadow }
        // Cooldown 0 keeps the second post from being held back; one reminder after 5 minutes
        // yields the single alarm checked at 677 and 678.
        appHandler { ringtone = Option.Some(this@NotificationListenerServiceTest.ringtone); cooldown = Option.Some(0); reminderIntervalMinutes = 5; reminderRepeatMax = 1 }
        startService()

        post("Hi there")
        until { History.list().isNotEmpty() }
        assertTrue(eventNotificationShown())
        assertArrayEquals(APP.completePattern, vibrator.pattern)
        with(History.list().single()) { assertEquals(Event.Type.App, type); assertEquals("Mail", handlerName) }
        settle()
        // The alarm key is the event type and the package of the test app.
        assertEquals(listOf("App:$MAIL"), Alarms.list().map { it.key })
        assertEquals(1, alarmManager.scheduledAlarms.size)
        assertEquals(DataSource.toDataSource(ctx, ringtone), players.single().dataSource)

        // no ringtone outside the normal ringer mode, no event notification when Advanced settings turn it off
        ctx.getSystemService(AudioManager::class.java)!!.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        GoodVibrationsEventNotification.setEnabled(settings, false)
        post("Second")
        until { History.list().size == 2 }
        assertFalse(eventNotificationShown())
        settle()
        assertNull(players[1].dataSource)
    }

    @Test
    fun filterDropsUnhandledOngoingNonClearableProgressFilteredAndRepeatedText() {
        appHandler()
        startService()
        post("From another app", pkg = "com.example.other")
        post("Ongoing") { setOngoing(true) }
        post("Not clearable", flags = Notification.FLAG_NO_CLEAR)
        post("Downloading") { setProgress(100, 5, false) }
        post("Do not disturb", passesFilter = false)
        settle()
        assertTrue(History.list().isEmpty())

        post("A long message that repeats")
        until { History.list().size == 1 }
        // The same text a second time adds no History entry.
        post("A long message that repeats")
        settle()
        assertEquals(1, History.list().size)
    }

    @Test
    fun cooldownHoldsBackUntilRemovalCancelsReminderAndResetsIt() {
        // A 60-second cooldown that resets when the notification is cleared, and up to 3 reminders
        // 5 minutes apart.
        appHandler { cooldown = Option.Some(60); cooldownResetOnClear = true; reminderIntervalMinutes = 5; reminderRepeatMax = 3 }
        startService()
        val first = post("First")
        until { History.list().size == 1 }
        post("Second")
        until { History.list().size == 2 }
        // first() is the newest entry, the second post, which falls inside the first one's
        // cooldown.
        assertTrue(History.list().first().isBlockedByCooldown)

        // Removing the first notification cancels its reminder alarm and resets the cooldown, so
        // the third post at 724 is not blocked.
        service.onNotificationRemoved(first)
        assertTrue(Alarms.list().none())
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
        settle()
        post("Third")
        until { History.list().size == 3 }
        assertFalse(History.list().first().isBlockedByCooldown)
    }

    @Test
    fun quietHoursRingerModesAndGlobalSwitchBlock() {
        val handler = appHandler()
        startService()
        // True when a post adds no History entry.
        fun blocked(text: String): Boolean {
            val before = History.list().size
            post(text)
            settle()
            return History.list().size == before
        }

        GoodVibrationsEnabled.disable(settings)
        assertTrue(blocked("Switch off"))
        GoodVibrationsEnabled.enable(settings)

        quietHoursNow()
        assertTrue(blocked("Quiet"))
        // With quiet hours limited to charging, a phone that is not charging lets the post
        // through; the sticky broadcast at 748 reports charging, and 749 is blocked again.
        settings.setBoolean(R.string.setting_quiet_hours_charging_only_enabled, true)
        assertFalse(blocked("Quiet, not charging"))
        ctx.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        assertTrue(blocked("Quiet, charging"))
        settings.setBoolean(R.string.setting_quiet_hours_enabled, false)

        // The handler allows RingerMode.SoundVibrate only, so the switch to vibrate mode at 753
        // blocks the post.
        handler.ringerModes = RingerModes(setOf(RingerMode.SoundVibrate), emptySet(), true)
        ctx.getSystemService(AudioManager::class.java)!!.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        idle()
        assertTrue(blocked("Vibrate mode"))
    }

    @Test
    fun whatsAppSubHandlersMatchGroupAllGroupsAndPickedContact() {
        // Patterns 10, 20, 30 and 40 mark the main handler and the three sub handlers;
        // completePattern[1] at 768 holds that single value, so the map shows which handler took
        // each message.
        WhatsAppEventHandler.editor(settings).pattern = Pattern(longArrayOf(10))
        WhatsAppGroupSubHandler.editor(settings, WhatsAppGroupSubHandler("Family", SubHandlerData.empty())).pattern = Pattern(longArrayOf(20))
        WhatsAppGroupsSubHandler.editor(settings, WhatsAppGroupsSubHandler.empty()).pattern = Pattern(longArrayOf(30))
        WhatsAppContactPickedSubHandler.editor(settings, WhatsAppContactPickedSubHandler(TransientContact("7", settings), SubHandlerData.empty()))
            .pattern = Pattern(longArrayOf(40))
        startService()
        // Expected: the named group gets 20, another group falls to the all-groups handler with
        // 30, the picked contact gets 40 and any other sender the main handler's 10.
        for ((title, ticker) in listOf("Family" to "Alice @ Family", "Work" to "Carl @ Work", "Bob" to "Bob", "Dana" to "Dana")) whatsApp(title, ticker)
        until { History.list().size == 4 }
        assertEquals(mapOf("Alice @ Family" to 20L, "Carl @ Work" to 30L, "Bob" to 40L, "Dana" to 10L),
            History.list().associate { it.eventName to it.pattern.completePattern[1] })
    }

    @Test
    fun whatsAppCompatibilityModeOnlyInVibrateMode() {
        WhatsAppEventHandler.editor(settings).apply { pattern = APP; compatibilityMode = true; compatibilityModeVibrateOnly = true }
        startService()
        val audio = ctx.getSystemService(AudioManager::class.java)!!
        // Each pair is the mode set before the message and the mode expected while it plays:
        // normal stays normal, vibrate turns silent during playback and is restored once things
        // settle.
        for ((mode, whilePlaying) in listOf(AudioManager.RINGER_MODE_NORMAL to AudioManager.RINGER_MODE_NORMAL,
                                            AudioManager.RINGER_MODE_VIBRATE to AudioManager.RINGER_MODE_SILENT)) {
            audio.ringerMode = mode
            // The mode number in the ticker tells this pass's History entry apart from the other
            // pass's.
            whatsApp("Dana", "Dana $mode")
            until { History.list().any { it.eventName == "Dana $mode" } }
            assertEquals(whilePlaying, audio.ringerMode)
            settle()
            assertEquals(mode, audio.ringerMode)
        }
    }

    private fun whatsApp(title: String, ticker: String) = post(ticker, pkg = "com.whatsapp") {
        // Shaped like a WhatsApp message: sender or group as title, a ticker and an inbox summary.
        setContentTitle(title); setTicker(ticker); setStyle(Notification.InboxStyle().setSummaryText("1 new message"))
    }

    @Test
    fun testMenuPlaysThroughTheServiceNowOrLaterAndToastsTheResult() {
        // The in-call pattern is what the reminder fired at 813 plays.
        appHandler { patternInCall = Option.Some(IN_CALL) }
        // Registers the service as an enabled notification listener in secure settings before the
        // editor opens.
        Secure.putString(ctx.contentResolver, "enabled_notification_listeners",
            ComponentName(ctx, GoodVibrationsNotificationListenerService::class.java).flattenToString())
        startService()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppHandlerEditActivity.goToApp(host, MAIL, "Mail")
        val editor = Robolectric.buildActivity(AppHandlerEditActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()

        shadowOf(editor).clickMenuItem(R.id.menu_test)
        // Confirming the dialog plays the handler's pattern now, which the toast at 804 reports
        // with APP and "Mail".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { ShadowToast.getTextOfLatestToast() == ctx.getString(R.string.event_test_pattern, APP, "Mail") }

        shadowOf(editor).clickMenuItem(R.id.menu_test)
        with(ShadowAlertDialog.getLatestAlertDialog()) {
            // The second item, confirmed with the neutral button, plays later: it opens
            // RemindersActivity and schedules one alarm, whose firing plays IN_CALL.
            shadowOf(this).clickOnItem(1)
            getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
            idle()
        }
        assertEquals(RemindersActivity::class.java.name, shadowOf(editor).nextStartedActivity.component!!.className)
        alarmManager.fireAlarm(alarmManager.scheduledAlarms.single())
        until { ShadowToast.getTextOfLatestToast() == ctx.getString(R.string.event_test_pattern_in_call, IN_CALL, "Mail") }
    }

    @Test
    fun reminderFiresAgainAsTheHandlerSays() {
        // Reminders every minute, at most 2, so after the second one no alarm is left, as 831
        // checks.
        appHandler { cooldown = Option.Some(0); reminderIntervalMinutes = 1; reminderRepeatMax = 2 }
        startService()
        post("Hi there")
        until { History.list().size == 1 }
        for (repeated in 1..2) {
            settle()
            alarmManager.fireAlarm(alarmManager.scheduledAlarms.single())
            until { History.list().size == repeated + 1 }
            // The newest entry's reminder counts how often it has repeated, 1 then 2.
            assertEquals(repeated, History.list().first().reminder.get().repeated)
            assertArrayEquals(APP.completePattern, vibrator.pattern)
        }
        settle()
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
    }

    @Test
    fun importReloadsTheRunningService() {
        appHandler()
        // Only the unused path is kept; the exporter writes the file itself.
        val file = File.createTempFile("export", ".xml").apply { delete() }
        Exporter.fromSettings(settings).toFile(file.path).apply()
        // Deleted after the export, so the post at 841 finds no handler; the import at 845 brings
        // the handler back and the running service handles the post at 847 without a restart.
        AppsEventHandler.editor(settings).delete()
        startService()
        post("Before import")
        settle()
        assertTrue(History.list().isEmpty())

        Importer.toSettings(settings).fromFile(file.path).apply()
        idle()
        post("After import")
        until { History.list().size == 1 }
    }

    @Test
    fun aStickyRestartWithNoIntentKeepsHandling() {
        appHandler()
        startService()
        (service as Service).onStartCommand(null, 0, 1)
        post("After a restart")
        until { History.list().size == 1 }
    }

    @Test
    fun startNotificationWhereAdvancedSettingsEnableIt() {
        // Enabled before the service starts, so the start notification is shown exactly once.
        GoodVibrationsStartNotification.setSuccessNotificationEnabled(settings, true)
        startService()
        assertNotNull(notifications.allNotifications.singleOrNull {
            it.extras.getString(Notification.EXTRA_TEXT) == ctx.getString(R.string.notification_start_success)
        })
    }
}
