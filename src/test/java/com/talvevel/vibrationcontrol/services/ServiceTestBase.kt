/*
 * Base for tests that drive the notification listener service end to end. Before each test it
 * resets process-wide state, and it builds the service through Robolectric and delivers
 * notifications and rankings as the system would. Tests set handlers through editors, call
 * startService, then post notifications or change phone state. They then poll with until or
 * settle, while the event queue runs on its own thread and the main looper is idled by hand. After
 * each test the queue thread is interrupted and the service destroyed.
 */
package com.talvevel.vibrationcontrol.services

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.os.Vibrator
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.configuration.SubHandlerEditor
import com.talvevel.vibrationcontrol.event.handler.subhandler.AppSubHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandlerData
import com.talvevel.vibrationcontrol.pattern.Pattern
import com.talvevel.vibrationcontrol.services.queue.EventQueue
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.Alarms
import com.talvevel.vibrationcontrol.util.History
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.util.Calendar

/**
 * Starts the listener service as the system would and posts notifications to it. The queue, History and
 * Alarms are process singletons, so each test starts them afresh.
 */
abstract class ServiceTestBase {
    protected val ctx: Application = RuntimeEnvironment.getApplication()
    protected val settings = Settings(ctx)
    /**
     * These getters re-read the shadow of the current system service on each access.
     */
    protected val vibrator get() = shadowOf(ctx.getSystemService(Vibrator::class.java))
    protected val alarmManager get() = shadowOf(ctx.getSystemService(AlarmManager::class.java))
    /**
     * Set only by startService, so stopService checks isInitialized for tests that never start the
     * service.
     */
    private lateinit var controller: ServiceController<GoodVibrationsNotificationListenerService>
    /**
     * Throws if startService was not called, because controller is lateinit.
     */
    protected val service get() = controller.get()

    @Before
    fun freshSingletons() {
        // Nulls the private static "instance" by reflection, so the next use builds a new queue
        // with no executor left from an earlier test.
        EventQueue::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Besides clearing the list, the next statement empties the lazy lastActivation map
        // through Kotlin's generated "$delegate" field. Reading value forces the lazy first, so
        // there is always a map to clear.
        History.clear()
        (History::class.java.getDeclaredField("lastActivation\$delegate").apply { isAccessible = true }
            .get(History) as Lazy<*>).value.let { (it as MutableMap<*, *>).clear() }
        Alarms.cancelAll(ctx)
        // Phone-state and contacts permissions are granted up front, so call and contact tests
        // need no setup of their own.
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS)
        // Registers the Contacts class below under the contacts authority, so contact queries
        // during the test reach it.
        Robolectric.setupContentProvider(Contacts::class.java, "com.android.contacts")
    }

    @After
    fun stopService() {
        // executor() is null when no queue exists, and join waits at most 5000 ms so teardown
        // cannot block forever.
        executor()?.run { interrupt(); join(5000) }
        if (::controller.isInitialized) controller.destroy()
    }

    protected fun startService() {
        controller = Robolectric.buildService(GoodVibrationsNotificationListenerService::class.java).create()
    }

    /** An app handler for [pkg], set up through the app editor's sub-handler editor. */
    protected fun appHandler(pkg: String = MAIL, edit: SubHandlerEditor<AppSubHandler, AppSubHandler>.() -> Unit = {}) =
        AppSubHandler.editor(settings, AppSubHandler(pkg, "Mail", SubHandlerData.empty())).apply {
            // APP is set first, so edit can override it or add fields such as patternInCall.
            pattern = APP
            edit()
        }

    /** Posts a notification the way the system does: with a ranking that passes the interruption filter or not. */
    protected fun post(text: String, pkg: String = MAIL, passesFilter: Boolean = true, flags: Int = 0,
                       build: Notification.Builder.() -> Unit = {}): StatusBarNotification {
        // "c" is the channel id the builder requires.
        val notification = Notification.Builder(ctx, "c").setContentTitle("Alice").setContentText(text).apply(build).build()
        notification.flags = notification.flags or flags
        // ++id gives each notification its own id, so their keys differ within a test.
        val sbn = StatusBarNotification(pkg, pkg, ++id, null, 0, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis())
        val ranking = Ranking()
        // A RankingMap pairs rankings with notifications by key. Ranking's fields are private, so
        // they are set by reflection.
        field<Ranking>("mKey").set(ranking, sbn.key)
        // false models a notification the system's interruption filter would hold back.
        field<Ranking>("mMatchesInterruptionFilter").set(ranking, passesFilter)
        service.onNotificationPosted(sbn, RankingMap(arrayOf(ranking)))
        return sbn
    }

    /** Quiet hours from an hour ago to an hour from now, stored as the quiet-hours screen stores them. */
    protected fun quietHoursNow() {
        // At 14:30 this stores 13:30 to 15:30. At 23:30 it stores 22:30 to 00:30, so the window
        // wraps past midnight.
        val from = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, -1) }
        val to = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 1) }
        settings.setInt(R.string.setting_quiet_hours_start_hour, from.get(Calendar.HOUR_OF_DAY))
        settings.setInt(R.string.setting_quiet_hours_start_minute, from.get(Calendar.MINUTE))
        settings.setInt(R.string.setting_quiet_hours_end_hour, to.get(Calendar.HOUR_OF_DAY))
        settings.setInt(R.string.setting_quiet_hours_end_minute, to.get(Calendar.MINUTE))
        settings.setBoolean(R.string.setting_quiet_hours_enabled, true)
    }

    /** Delivers what waits on the main looper, such as the editors' "handler updated" broadcasts. */
    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done], while the queue works on its own thread. */
    protected fun until(done: () -> Boolean) {
        // Fails with "timed out" after 15 s instead of hanging the run.
        val end = System.currentTimeMillis() + 15000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            // Sleeping 10 ms between checks gives the queue thread time to work.
            Thread.sleep(10)
        }
    }

    /** Waits until the queue has handled everything posted so far. */
    protected fun settle() = until { executor()?.isAlive != true }

    /**
     * Reads the queue's private executor thread, or null when no queue has been built yet.
     */
    private fun executor(): Thread? = EventQueue::class.java.getDeclaredField("instance").apply { isAccessible = true }
        .get(null)?.let { queue -> field<EventQueue>("executor").get(queue) as Thread? }

    /**
     * reified lets the caller name the class only as a type argument, as in field<Ranking>.
     */
    private inline fun <reified T> field(name: String) = T::class.java.getDeclaredField(name).apply { isAccessible = true }

    /**
     * Starts at 0 for each test instance, so the first posted id is 1.
     */
    private var id = 0

    /** The contacts provider, with contact 7 "Bob" and his number. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Returns the same row for any URI and selection, but only when the first selection
         * argument is "7". Every other query gets an empty cursor.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply { if (args?.firstOrNull() == "7") addRow(arrayOf("Bob", BOB_NUMBER)) }
        override fun getType(uri: Uri): String? = null
        /**
         * Writes change nothing and report no result.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    companion object {
        const val MAIL = "com.example.mail"
        const val BOB_NUMBER = "+49 170 1234567"
        /**
         * Three distinct patterns, so an assertion on vibrator.pattern shows which handler chose
         * it.
         */
        val APP = Pattern(longArrayOf(40, 30, 40))
        val IN_CALL = Pattern(longArrayOf(20, 20, 20, 20))
        val CALL = Pattern(longArrayOf(300, 200))
    }
}
