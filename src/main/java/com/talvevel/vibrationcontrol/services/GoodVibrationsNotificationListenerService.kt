/*
 * Runs as an Android notification listener and turns posted notifications and phone call state
 * changes into events registered on the EventQueue built from Settings. onCreate runs settings
 * evolutions, sets up crash logging, starts call-state listening, registers one BroadcastReceiver
 * for system and local broadcasts, refreshes the event handlers and posts the start notification;
 * onDestroy undoes these registrations. Posted notifications pass through NotificationFilter,
 * which yields the events to queue. Removed notifications clear that package's filter cache,
 * reminders, history and queued app events. The companion object checks listener permission and
 * running state from other code, and can prompt the user to grant access.
 */
package com.talvevel.vibrationcontrol.services

import android.annotation.TargetApi
import android.app.Activity
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log

import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.AppNotificationEvent
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.PhoneRingingEvent
import com.talvevel.vibrationcontrol.event.PhoneStoppedRingingEvent
import com.talvevel.vibrationcontrol.notifications.filter.NotificationFilter
import com.talvevel.vibrationcontrol.services.broadcastevents.LocalBroadcast
import com.talvevel.vibrationcontrol.services.queue.EventQueue
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.storage.evolutions.EvolutionRunner
import com.talvevel.vibrationcontrol.util.Catch
import com.talvevel.vibrationcontrol.util.CrashLogging
import com.talvevel.vibrationcontrol.util.History
import com.talvevel.vibrationcontrol.util.Toast
import com.talvevel.vibrationcontrol.util.VersionHelper
import com.talvevel.vibrationcontrol.util.extensions.invoke
import com.talvevel.vibrationcontrol.util.notifications.GoodVibrationsStartNotification
import com.talvevel.vibrationcontrol.util.extensions.dialog.setNegative
import com.talvevel.vibrationcontrol.util.extensions.dialog.setPositive

class GoodVibrationsNotificationListenerService : NotificationListenerService() {

    /**
     * These are lazy so that each is built on first use, after the service has a Context;
     * getSystemService and Settings both need one.
     */
    private val settings by lazy { Settings(this) }
    private val telephonyManager by lazy { getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager }
    private val eventQueue by lazy { EventQueue.get(settings) }
    /**
     * The package name of this app, compared against each notification's package so that the app's
     * own notifications never produce events.
     */
    private val excludeSelf by lazy { VersionHelper.getThisPackage(this) }
    /**
     * Loaded once here; the receiver reloads this same instance in place when handler settings
     * change.
     */
    private val filter: NotificationFilter by lazy { NotificationFilter().load(settings) }

    /**
     * Keeps the in-call flag in settings in step with the call state and queues events. Ringing
     * queues a PhoneRingingEvent with the number, which may be null. Off-hook means a call is
     * active but no longer ringing, so the flag stays true and a PhoneStoppedRingingEvent is
     * queued. Idle clears the flag.
     */
    private val phoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            when (state) {
                TelephonyManager.CALL_STATE_IDLE -> {
                    settings.setBoolean(R.string.setting_phone_in_call, false)
                    eventQueue.register(PhoneStoppedRingingEvent())
                }
                TelephonyManager.CALL_STATE_RINGING -> {
                    settings.setBoolean(R.string.setting_phone_in_call, true)
                    eventQueue.register(PhoneRingingEvent(incomingNumber))
                }
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    settings.setBoolean(R.string.setting_phone_in_call, true)
                    eventQueue.register(PhoneStoppedRingingEvent())
                }
            }
            super.onCallStateChanged(state, incomingNumber)
        }
    }

    /**
     * Refreshes event handlers when a local broadcast reports changed settings, and queues events
     * carried inside EVENT and REMINDER intents. For the app and WhatsApp cases the filter is
     * reloaded before the handler update. Any action not matched here is ignored.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                LocalBroadcast.EVENT_HANDLER_UPDATED_RINGING -> {
                    eventQueue.eventHandlers.Phone.update()
                    eventQueue.eventHandlers.PhoneStopped.update()
                }
                LocalBroadcast.EVENT_HANDLER_UPDATED_APP     -> {
                    filter.load(settings)
                    eventQueue.eventHandlers.Apps.update()
                }
                LocalBroadcast.EVENT_HANDLER_UPDATED_WHATSAPP -> {
                    filter.load(settings)
                    eventQueue.eventHandlers.WhatsApp.update()
                }
                LocalBroadcast.RELOAD_REQUIRED -> {
                    filter.load(settings)
                    eventQueue.eventHandlers.update()
                }
                LocalBroadcast.EVENT -> LocalBroadcast.Event[intent].forEach { eventQueue.register(it) }
                LocalBroadcast.REMINDER -> LocalBroadcast.Reminder[intent].forEach { eventQueue.register(it) }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Evolutions run first, so that crash logging, handler updates and the filter all read
        // settings after the evolutions have run.
        EvolutionRunner.run(settings)
        CrashLogging.init(settings)

        start(telephonyManager, phoneStateListener)
        registerReceiver(receiver, IntentFilter(SMS_RECEIVED))
        registerReceiver(receiver, IntentFilter(LocalBroadcast.REMINDER))

        // An IntentFilter with a MIME type can throw MalformedMimeTypeException. It is caught and
        // logged so that the rest of onCreate still runs.
        try {
            registerReceiver(receiver, IntentFilter(MMS_RECEIVED, MMS_RECEIVED_TYPE))
        } catch (e: IntentFilter.MalformedMimeTypeException) {
            Log.e("MMS register failure", e.message)
        }

        LocalBroadcast.Receiver.register(this, receiver, localReceiverFilter)
        // The crash flag is reset to false each time the service is created.
        settings.setBoolean(R.string.setting_log_crashed, false)
        eventQueue.eventHandlers.update()
        GoodVibrationsStartNotification(settings).post(true)
    }

    /**
     * Each start command refreshes every handler before the default handling runs.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        eventQueue.eventHandlers.update()
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Unregisters in the reverse order of onCreate. One unregisterReceiver call drops every system
     * filter that was registered for this receiver.
     */
    override fun onDestroy() {
        unregisterReceiver(receiver)
        LocalBroadcast.Receiver.unregister(this, receiver)
        stop(telephonyManager, phoneStateListener)
        super.onDestroy()
    }

    /**
     * On Lollipop and later, a notification that does not match the current interruption filter,
     * such as one blocked by Do Not Disturb, is dropped. Only then is it passed to the
     * single-argument overload, which repeats the self check.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onNotificationPosted(sbn: StatusBarNotification, rankingMap: RankingMap) {
        if (excludeSelf != sbn.packageName) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val ranking = Ranking()
                rankingMap.getRanking(sbn.key, ranking)

                if (!ranking.matchesInterruptionFilter()) return
            }
            onNotificationPosted(sbn)
        }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn != null && excludeSelf != sbn.packageName) {
            try {
                // Invoking the filter yields zero or more events for this notification. Any
                // Throwable is sent to CrashLogging so that one bad notification cannot take down
                // the listener.
                filter(sbn).forEach { eventQueue.register(it) }
            } catch (throwable: Throwable) {
                CrashLogging(settings, "onNotificationPosted registering to event queue", throwable)
            }
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        if (sbn != null && excludeSelf != sbn.packageName) {
            // Clearing the cache reports whether the package had an entry. Only in that case are
            // its reminders, last activation and queued events removed.
            val existed = filter.clearCache(sbn.packageName)

            if (existed) {
                LocalBroadcast.Reminder.cancel(this, sbn.packageName)
                History.clearLastAppActivation(sbn.packageName)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Collection.removeIf needs API 24. Phone events are always kept. App and
                    // WhatsApp events are removed only when they are AppNotificationEvents from
                    // the same package. For example, when package "a" removes a notification, a
                    // queued App event from "a" goes, while a queued PhoneRinging event and an App
                    // event from "b" stay.
                    eventQueue.removeIf {
                        when (it.type) {
                            Event.Type.PhoneRinging,
                            Event.Type.PhoneStoppedRinging -> false

                            Event.Type.App,
                            Event.Type.WhatsApp            -> it is AppNotificationEvent && it.packageName == sbn.packageName
                        }
                    }
                }
            }
        }
    }

    companion object {
        @Suppress("ObjectPropertyNaming")
        private var SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED"

        @Suppress("ObjectPropertyNaming")
        private var MMS_RECEIVED = "android.provider.Telephony.WAP_PUSH_RECEIVED"

        @Suppress("ObjectPropertyNaming")
        private var MMS_RECEIVED_TYPE = "application/vnd.wap.mms-message"

        /**
         * Adds the action to the filter and returns the same filter, so the calls below can be
         * chained.
         */
        private fun IntentFilter.and(action: String): IntentFilter {
            this.addAction(action)
            return this
        }

        /**
         * Lists every local action the receiver may get through LocalBroadcast.Receiver.
         */
        private val localReceiverFilter = IntentFilter()
                .and(LocalBroadcast.EVENT_HANDLER_UPDATED_MMS)
                .and(LocalBroadcast.EVENT_HANDLER_UPDATED_SMS)
                .and(LocalBroadcast.EVENT_HANDLER_UPDATED_RINGING)
                .and(LocalBroadcast.EVENT_HANDLER_UPDATED_APP)
                .and(LocalBroadcast.EVENT_HANDLER_UPDATED_WHATSAPP)
                .and(LocalBroadcast.EVENT)
                .and(LocalBroadcast.REMINDER)
                .and(LocalBroadcast.RELOAD_REQUIRED)

        /**
         * The system settings action that opens the screen where users grant notification listener
         * access.
         */
        internal var NL_INTENT = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"

        /**
         * The secure setting whose string holds the flattened component names of the enabled
         * notification listeners.
         */
        private var NL_CHECK = "enabled_notification_listeners"

        /**
         * LISTEN_CALL_STATE routes call-state changes to the listener; stop passes LISTEN_NONE to
         * end them.
         */
        private fun start(telephonyManager: TelephonyManager, listener: PhoneStateListener) =
                telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)

        private fun stop(telephonyManager: TelephonyManager, listener: PhoneStateListener) =
                telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE)

        /**
         * Opens the listener access screen through Catch.execute. The trailing block shows an
         * error toast when opening it fails.
         */
        fun activateNotifications(context: Context) {
            Catch.execute(2, {
                context.startActivity(Intent(NL_INTENT))
            }) {
                Toast.show(context, R.string.error_cannot_open_notification_settings)
            }
        }

        @JvmStatic
        fun isPermissionGiven(settings: Settings): Boolean {
            // A null setting counts as not granted. Otherwise the check is a substring match of
            // this service's flattened component name.
            val flat = android.provider.Settings.Secure.getString(settings.context.contentResolver, NL_CHECK)
            return flat?.contains(ComponentName(settings.context,
                    GoodVibrationsNotificationListenerService::class.java).flattenToString()) ?: false
        }

        @Suppress("DEPRECATION")
        @JvmStatic
        fun isRunning(settings: Settings): Boolean {
            val manager = settings.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            return manager.getRunningServices(Integer.MAX_VALUE)
                    .map { it.service.className }
                    .contains(GoodVibrationsNotificationListenerService::class.java.name)
        }

        @JvmStatic
        @JvmOverloads
        fun checkActivated(settings: Settings, finishIfNotGiven: Activity? = null) {
            if (!isPermissionGiven(settings)) {
                val context = settings.context

                MaterialStyledDialog.Builder(context)
                        .setTitle(R.string.dialog_activate_notification_listener_title)
                        .setDescription(R.string.dialog_activate_notification_listener_content)
                        .setPositive(R.string.dialog_activate_notification_listener_title) { activateNotifications(context) }
                        .setNegative(android.R.string.cancel) { finishIfNotGiven?.finish() }
                        .setHeaderColor(R.color.gv_app)
                        .setIcon(GoogleMaterial.Icon.gmd_notifications.invoke(context))
                        .withDialogAnimation(true)
                        .withIconAnimation(false)
                        .setCancelable(false)
                        .show()
            }
        }
    }
}
