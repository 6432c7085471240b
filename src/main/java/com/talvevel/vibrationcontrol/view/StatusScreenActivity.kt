/*
 * Builds a status screen of rows, each reporting one condition with a green check or a red error
 * icon: whether the notification listener service is running, whether any event handlers exist,
 * whether quiet hours are blocking right now, and whether a system notification filter is active.
 * Each row is filled by its own do method, using the three private View extensions that set a
 * row's icon, title and description from one boolean. Every row except the service row is hidden
 * unless its condition needs attention. All rows are rebuilt on each resume.
 */
package com.talvevel.vibrationcontrol.view

import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.EventHandlers
import com.talvevel.vibrationcontrol.event.handler.util.EventHandlerUtils
import com.talvevel.vibrationcontrol.services.GoodVibrationsNotificationListenerService
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil
import com.talvevel.vibrationcontrol.util.extensions.activity.setupToolbar
import com.talvevel.vibrationcontrol.view.wizard.GoTo
import com.talvevel.vibrationcontrol.viewhelpers.ScrollingTextView
import kotlinx.android.synthetic.main.activity_status.*

class StatusScreenActivity : AppCompatActivity() {

    private val settings by lazy { Settings(this)}
    // Lazy because building the icon needs the activity as a context, so it cannot be built before
    // the activity exists. Each icon is built at most once per activity and shared by every row.
    val good: Drawable by lazy { MaterialIconUtil.colorRes(GoogleMaterial.Icon.gmd_check, R.color.gv_greenLight, this)}
    val bad: Drawable by lazy { MaterialIconUtil.colorRes(GoogleMaterial.Icon.gmd_error, R.color.gv_redLight, this)}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_status)
        setupToolbar()
    }

    // The checks run here rather than in onCreate. A change made on a screen opened from a row,
    // such as granting notification access or editing quiet times, then shows when the user
    // returns.
    override fun onResume() {
        doNLService()
        doEventHandlersNotEmpty()
        doQuietHoursNow()
        doNotificationFilter()
        super.onResume()
    }

    private fun doNLService() {
        val serviceRunning = GoodVibrationsNotificationListenerService.isRunning(settings)

        row_nl_service_running.setTitle(R.string.activity_status_screen_nl_service_title)
        row_nl_service_running.setDescription(
                R.string.activity_status_screen_nl_service_good,
                R.string.activity_status_screen_nl_service_bad,
                serviceRunning)
        row_nl_service_running.setIcon(serviceRunning)

        // The listener is set even when the service already runs, so tapping the row always calls
        // activateNotifications.
        row_nl_service_running.setOnClickListener {
            GoodVibrationsNotificationListenerService.activateNotifications(this)
        }
    }

    // The filter is read only on API 23 (M) and later, and is None below that. Only Some(false)
    // shows the row. For example, INTERRUPTION_FILTER_PRIORITY gives Some(false) and the row is
    // shown, INTERRUPTION_FILTER_ALL gives Some(true) and the row is hidden, and
    // INTERRUPTION_FILTER_UNKNOWN gives None and the row is hidden.
    private fun doNotificationFilter() {
        // Some(true) when nothing is filtered, Some(false) when a filter is active, None when unknown
        val notificationFilter: Option<Boolean> =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    when (getSystemService(NotificationManager::class.java).currentInterruptionFilter) {
                        NotificationManager.INTERRUPTION_FILTER_UNKNOWN -> Option.None()
                        NotificationManager.INTERRUPTION_FILTER_ALL -> Option.Some(true)
                        else -> Option.Some(false)
                    }
                } else {
                    Option.None()
                }

        if (!notificationFilter.isEmpty() && !notificationFilter.get()) {
            row_notification_filter.setTitle(R.string.activity_status_screen_notification_filter)
            // The same text is passed for both outcomes, because the status is always false on
            // this branch.
            row_notification_filter.setDescription(
                    R.string.activity_status_screen_notification_filter_active,
                    R.string.activity_status_screen_notification_filter_active,
                    false)
            row_notification_filter.setIcon(false)
            row_notification_filter.visibility = View.VISIBLE
        } else {
            row_notification_filter.visibility = View.GONE
        }
    }

    private fun doEventHandlersNotEmpty() {
        // The row appears only when no event handlers are stored. Tapping it finishes this
        // activity.
        if (EventHandlers(settings).isEmpty) {
            row_event_handlers_not_empty.setTitle(R.string.activity_status_screen_handlers_empty_title)
            row_event_handlers_not_empty.setDescription(
                    R.string.activity_status_screen_handlers_empty,
                    R.string.activity_status_screen_handlers_empty,
                    false)
            row_event_handlers_not_empty.setIcon(false)

            row_event_handlers_not_empty.setOnClickListener { finish() }
            row_event_handlers_not_empty.visibility = View.VISIBLE
        } else {
            row_event_handlers_not_empty.visibility = View.GONE
        }
    }

    private fun doQuietHoursNow() {
        // The row is shown only when quiet hours are enabled. okToRun is true outside quiet time.
        val hoursActive = settings.getBoolean(R.string.setting_quiet_hours_enabled)
        if (hoursActive){
            val okToRun = !EventHandlerUtils.isInQuietTime(settings)

            row_quiet_hours_active.setTitle(R.string.activity_status_screen_quiet_hours_active_title)
            // The good text is the "not active" message and the bad text is the "active" message.
            // Inside quiet time the row therefore shows the active message with the error icon.
            row_quiet_hours_active.setDescription(
                    R.string.activity_status_screen_quiet_hours_not_active,
                    R.string.activity_status_screen_quiet_hours_active,
                    okToRun)
            row_quiet_hours_active.setIcon(okToRun)

            row_quiet_hours_active.setOnClickListener {
                // Opens QuietTimesActivity so the user can change the times that decide this row.
                settings.context.startActivity(Intent(row_quiet_hours_active.context, QuietTimesActivity::class.java))
            }

            row_quiet_hours_active.visibility = View.VISIBLE
        } else {
            row_quiet_hours_active.visibility = View.GONE
        }
    }

    companion object : GoTo(StatusScreenActivity::class)

    // Every status row layout must contain views with the ids appIcon, title and description. If
    // one is missing, findViewById returns null and the call fails.
    private fun View.setIcon(status: Boolean) {
        findViewById<ImageView>(R.id.appIcon).setImageDrawable(if (status) good else bad)
    }

    private fun View.setTitle(titleText: Int) {
        findViewById<ScrollingTextView>(R.id.title).setText(titleText)
    }

    private fun View.setDescription(goodMessage: Int, badMessage: Int, status: Boolean){
        findViewById<TextView>(R.id.description).setText(if (status) goodMessage else badMessage)
    }

}
