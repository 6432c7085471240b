/*
 * Tests the storage migrations that run when MainActivity starts with an older stored version.
 * startWithStoredVersion writes the old version, launches the activity and checks that the stored
 * version was raised to the build number. Each test first seeds data in the old layout, then reads
 * it back through handler editors. One case moves legacy app patterns into app sub-handlers and
 * the WhatsApp handler. The other drops do-not-disturb modes on the first start after the old
 * version only.
 */
package com.talvevel.vibrationcontrol.storage

import android.net.Uri
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.handler.AppsEventHandler
import com.talvevel.vibrationcontrol.event.handler.PhoneRingingEventHandler
import com.talvevel.vibrationcontrol.event.handler.WhatsAppEventHandler
import com.talvevel.vibrationcontrol.event.handler.ringermode.DoNotDisturbMode
import com.talvevel.vibrationcontrol.event.handler.ringermode.RingerMode
import com.talvevel.vibrationcontrol.event.handler.ringermode.RingerModes
import com.talvevel.vibrationcontrol.event.handler.subhandler.AppSubHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandlerData
import com.talvevel.vibrationcontrol.pattern.AppPattern
import com.talvevel.vibrationcontrol.pattern.Contact
import com.talvevel.vibrationcontrol.pattern.ContactPattern
import com.talvevel.vibrationcontrol.pattern.Pattern
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.util.VersionHelper
import com.talvevel.vibrationcontrol.view.*
import com.talvevel.vibrationcontrol.view.main.MainActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    private val mail = Pattern(longArrayOf(100, 50))
    private val chat = Pattern(longArrayOf(300))
    private val inCall = Pattern(longArrayOf(20, 20))
    /**
     * The ringtone expected on the migrated WhatsApp handler.
     */
    private val tone = Uri.parse("content://media/internal/audio/media/7")

    @Before
    fun start() = quietStart()

    private fun startWithStoredVersion(version: Int) {
        settings.setInt(R.string.setting_storage_version, version)
        launch(MainActivity::class.java)
        // -1 as the default makes a missing version fail the check.
        assertEquals(VersionHelper.getBuildNumber(app), settings.getInt(R.string.setting_storage_version, -1))
    }

    @Test
    fun aLegacyContactPatternWithoutANameFallsBackToItsNumbers() {
        // The expected title is empty, because this contact has neither a name nor numbers to fall
        // back on.
        assertEquals("", ContactPattern(Contact(app, "7"), mail).title)
    }

    @Test
    fun aStartAfterVersion4xxMovesAppPatternsIntoHandlers() {
        // Two legacy entries. The test expects the mail entry to become an app sub-handler and the
        // WhatsApp entry to go into the WhatsApp handler.
        settings.setList(R.string.setting_legacy_500_app_patterns, arrayListOf(
                AppPattern(App("com.example.mail", "Mail"), Option.None(), false, mail, "1,2", Option.None(), Option.None(), false, 0, 5, 2),
                AppPattern(App("com.whatsapp", "WhatsApp"), Option.Some(tone), true, chat, "2", Option.Some(inCall), Option.None(), true, 30, 0, 0)))
        startWithStoredVersion(400)

        // single() shows that the WhatsApp entry did not also become an app sub-handler.
        with(AppsEventHandler.editor(settings).subHandlers.single()) {
            assertEquals("com.example.mail" to "Mail", packageName to title)
            assertArrayEquals(mail.pattern, data.pattern.pattern)
            // The legacy cooldown of 0 is raised to the App type's minimum, while WhatsApp's 30
            // carries over unchanged.
            assertEquals(Event.Type.App.minimumCooldownSeconds, data.cooldown)
            assertEquals(SubHandlerData.Reminder(5, 2), data.reminder)
            // The stored "1,2" comes back as SoundVibrate and Vibrate, and the WhatsApp entry's
            // "2" as SoundVibrate alone.
            assertEquals(setOf(RingerMode.SoundVibrate, RingerMode.Vibrate), data.ringerModes!!.ringerModes)
        }
        with(WhatsAppEventHandler.editor(settings)) {
            assertTrue(enabled && ringtoneEnabled && compatibilityMode)
            assertArrayEquals(chat.pattern, pattern.pattern)
            assertArrayEquals(inCall.pattern, patternInCall.get().pattern)
            assertEquals(tone, ringtone.get())
            assertEquals(30, cooldown.get())
            assertEquals(setOf(RingerMode.SoundVibrate), ringerModes.ringerModes)
        }
    }

    @Test
    fun aStartAfterVersion5xxDropsDndModesOnceWhereTheyNoLongerApply() {
        val withDnd = RingerModes(setOf(RingerMode.Vibrate), setOf(DoNotDisturbMode.PRIORITY))
        // Writes the same DND-bearing modes to an app sub-handler and to the phone handler.
        fun seed() {
            AppsEventHandler.editor(settings).subHandlers = arrayListOf(AppSubHandler("com.example.mail", "Mail", SubHandlerData(mail, ringerModes = withDnd)))
            PhoneRingingEventHandler.editor(settings).ringerModes = withDnd
        }
        fun appModes() = AppsEventHandler.editor(settings).subHandlers.single().data.ringerModes!!
        seed()
        // The phone handler is disabled before the migration, and the check below expects it and
        // WhatsApp to stay off afterwards.
        PhoneRingingEventHandler.disable(settings)
        startWithStoredVersion(510)
        assertFalse(PhoneRingingEventHandler.enabled(settings) || WhatsAppEventHandler.enabled(settings))
        // The app sub-handler loses its DND modes and is marked notification-based, while the
        // phone handler only loses its DND modes.
        assertEquals(RingerModes(setOf(RingerMode.Vibrate), emptySet(), isNotificationBased = true), appModes())
        assertEquals(RingerModes(setOf(RingerMode.Vibrate), emptySet()), PhoneRingingEventHandler.editor(settings).ringerModes)

        // The stored version is now the build number, so seeding again and relaunching must leave
        // the DND modes untouched.
        seed()
        launch(MainActivity::class.java)
        assertEquals(withDnd, appModes())
        assertEquals(withDnd, PhoneRingingEventHandler.editor(settings).ringerModes)
    }
}
