/*
 * Tests the export and import screens against a JUnit TemporaryFolder. pick launches a screen,
 * checks that it opened the file picker in the given mode, and answers with a content URI for the
 * chosen file or with a cancel. Tests then inspect the screen's finishing state, the latest toast
 * and the folder's files. The cases are a full round trip that leaves out blacklisted keys, an
 * imported value of a foreign class, overwrite confirmation, and a refused permission, a cancelled
 * picker and an unreadable file.
 */
package com.talvevel.vibrationcontrol.storage

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.net.Uri
import android.util.Base64
import android.support.v4.content.LocalBroadcastManager
import com.afollestad.materialdialogs.DialogAction
import com.nononsenseapps.filepicker.FilePickerActivity
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.PhoneRingingEventHandler
import com.talvevel.vibrationcontrol.event.handler.WhatsAppEventHandler
import com.talvevel.vibrationcontrol.event.handler.ringermode.DoNotDisturbMode
import com.talvevel.vibrationcontrol.event.handler.ringermode.RingerMode
import com.talvevel.vibrationcontrol.event.handler.ringermode.RingerModes
import com.talvevel.vibrationcontrol.pattern.Pattern
import com.talvevel.vibrationcontrol.view.AbstractImportExportActivity
import com.talvevel.vibrationcontrol.view.AbstractImportExportActivity.ExportActivity
import com.talvevel.vibrationcontrol.view.AbstractImportExportActivity.ImportActivity
import com.talvevel.vibrationcontrol.view.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Properties

@RunWith(RobolectricTestRunner::class)
class ImportExportTest {
    /**
     * JUnit creates the folder before each test and deletes it afterwards.
     */
    @get:Rule val folder = TemporaryFolder()

    private val prefs get() = settings.preferences
    /**
     * Keys that export must not write and import must not restore. The round-trip test sets all of
     * them to true to show that.
     */
    private val blacklisted = listOf(R.string.setting_integrations_premium_purchased, R.string.setting_log_crashed, R.string.setting_phone_in_call)
    private val toast get() = ShadowToast.getTextOfLatestToast()

    /**
     * Each test starts with storage permissions granted. The last test denies them, then calls
     * grant again.
     */
    @Before
    fun grant() = shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)

    /** Starts the screen and answers its picker with [picked], as the picker returns it. */
    private fun <T : AbstractImportExportActivity> pick(screen: Class<T>, mode: Int, picked: File?): T {
        val a = launch(screen).get()
        val picker = shadowOf(a).nextStartedActivityForResult
        // The picker must be the file picker library's activity, opened with the mode the caller
        // passes; tests pass 1 for export and 0 for import.
        assertEquals(FilePickerActivity::class.java.name, picker.intent.component!!.className)
        assertEquals(mode, picker.intent.getIntExtra("nononsense.intent.MODE", -1))
        // A null file answers RESULT_CANCELED with no data. Otherwise the path is wrapped as a
        // content URI under the app's "provider" authority with a "root" prefix, the form the
        // picker returns.
        shadowOf(a).receiveResult(picker.intent, if (picked == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
                picked?.let { Intent().setData(Uri.parse("content://${app.packageName}.provider/root${it.path}")) })
        // Runs pending main-looper work, so the screen's reaction to the result is visible before
        // the test asserts.
        idle()
        return a
    }

    @Test
    fun exportThenImportBringsBackEverySettingButTheBlacklisted() {
        val callModes = RingerModes(setOf(RingerMode.Vibrate), setOf(DoNotDisturbMode.PRIORITY))
        PhoneRingingEventHandler.editor(settings).apply { pattern = Pattern(longArrayOf(300, 200)); ringerModes = callModes }
        settings.setInt(R.string.setting_quiet_hours_start_hour, 22)
        settings.setBoolean(R.string.setting_quiet_hours_enabled, true)
        blacklisted.forEach { settings.setBoolean(it, true) }
        // Every stored preference except the blacklisted ones: what export must write and import
        // must restore.
        val kept = prefs.all - blacklisted.map(app::getString)

        val export = pick(ExportActivity::class.java, 1, folder.root)
        assertTrue(export.isFinishing)
        assertEquals(str(R.string.import_export_export_done), toast)
        // single() also checks that export wrote exactly one file.
        val file = folder.root.listFiles()!!.single()
        // The name is start text plus date plus extension. The date part must parse with the
        // configured format and lie within 60 s of now.
        val date = file.name.removePrefix(str(R.string.import_export_new_file_start)).removeSuffix(str(R.string.import_export_new_file_extension))
        assertTrue(file.name, Math.abs(SimpleDateFormat(str(R.string.import_export_new_file_date)).parse(date).time - System.currentTimeMillis()) < 60_000)
        val written = Properties().apply { file.inputStream().use { loadFromXML(it) } }
        // Any "string:" prefix is stripped from property names before they are compared with the
        // preference keys.
        assertEquals(kept.keys, written.stringPropertyNames().map { it.removePrefix("string:") }.toSet())

        // commit writes at once, so the import starts from empty preferences.
        prefs.edit().clear().commit()
        var broadcasts = 0
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts++ }
        }, IntentFilter("com.talvevel.event.import"))
        val import = pick(ImportActivity::class.java, 0, file)
        assertTrue(import.isFinishing)
        assertEquals(str(R.string.import_export_import_done), toast)
        assertEquals(1, broadcasts)
        assertEquals(kept, prefs.all - blacklisted.map(app::getString))
        // Blacklisted keys must be absent after import, not merely unchanged.
        assertTrue(blacklisted.none { prefs.contains(app.getString(it)) })
        // Ringer modes must come back as an equal object, not only as matching raw values.
        assertEquals(callModes, PhoneRingingEventHandler.editor(settings).ringerModes)
    }

    @Test
    fun anImportedValueOfAForeignClassReadsAsTheDefault() {
        // A serialized Object[] holding a java.io.File, written Base64-encoded under the WhatsApp
        // pattern key.
        val foreign = ByteArrayOutputStream().also { ObjectOutputStream(it).use { o -> o.writeObject(arrayOf<Any>(File("x"))) } }
        val file = folder.newFile().apply { outputStream().use {
            Properties().apply { setProperty(str(R.string.setting_whatsapp_pattern), Base64.encodeToString(foreign.toByteArray(), Base64.DEFAULT)) }.storeToXML(it, null)
        } }
        // Imports through Importer directly, without the screen.
        Importer.toSettings(settings).fromFile(file.path).apply()
        // The foreign value must read back as an empty Pattern.
        assertEquals(Pattern(), WhatsAppEventHandler.editor(settings).pattern)
    }

    @Test
    fun anExistingFileIsReplacedOnlyWhenTheUserSaysSo() {
        val format = SimpleDateFormat(str(R.string.import_export_new_file_date))
        val now = System.currentTimeMillis()
        (0..60).forEach {
            val name = str(R.string.import_export_new_file_start) + format.format(Date(now + it * 1000L)) + str(R.string.import_export_new_file_extension)
            File(folder.root, name).writeText("old")
        }
        settings.setBoolean(R.string.setting_quiet_hours_enabled, true)
        // Counts the files whose text was rewritten.
        fun replaced() = folder.root.listFiles()!!.count { it.readText() != "old" }

        val declined = pick(ExportActivity::class.java, 1, folder.root)
        // The screen must wait on the overwrite dialog instead of finishing.
        assertFalse(declined.isFinishing)
        assertTrue(dialog!!.isShowing)
        assertTrue(dialog!!.texts().contains(str(R.string.dialog_export_overwrite_title)))
        dialog!!.click(DialogAction.NEGATIVE)
        assertTrue(declined.isFinishing)
        // Declining leaves all 61 files as they were.
        assertEquals(0, replaced())

        val accepted = pick(ExportActivity::class.java, 1, folder.root)
        dialog!!.click(DialogAction.POSITIVE)
        assertTrue(accepted.isFinishing)
        // Accepting rewrites exactly one file.
        assertEquals(1, replaced())
        assertEquals(str(R.string.import_export_export_done), toast)
    }

    @Test
    fun refusedPermissionCancelledPickerAndUnreadableFileEndTheScreen() {
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val refused = launch(ImportActivity::class.java).get()
        // Both storage permissions must be requested together, in this order.
        val request = shadowOf(refused).lastRequestedPermission
        assertEquals(listOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        refused.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        assertTrue(refused.isFinishing)
        // Drains the started activities until none is left, checking that the picker was never
        // opened.
        assertTrue(generateSequence { shadowOf(refused).nextStartedActivity }.none { it.component?.className == FilePickerActivity::class.java.name })

        grant()
        // A cancelled picker finishes the export screen without writing anything.
        assertTrue(pick(ExportActivity::class.java, 1, null).isFinishing)
        assertTrue(folder.root.listFiles()!!.isEmpty())

        settings.setBoolean(R.string.setting_quiet_hours_enabled, false)
        // Plain text is not a properties XML file, so import must show the invalid-file toast and
        // leave the setting false.
        val import = pick(ImportActivity::class.java, 0, folder.newFile().apply { writeText("quiet hours: on") })
        assertTrue(import.isFinishing)
        assertEquals(str(R.string.import_export_file_invalid), toast)
        assertFalse(settings.getBoolean(R.string.setting_quiet_hours_enabled, false))
    }
}
