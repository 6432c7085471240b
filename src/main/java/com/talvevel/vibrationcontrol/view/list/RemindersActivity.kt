/*
 * Lists pending reminder alarms as rows and lets the user cancel one or all of them, or open the
 * settings screen for the app behind a reminder. getItems pairs each alarm from Alarms.list() with
 * the event read from its intent. createAdapter binds each row through ViewHolder and passes the
 * activity as the click listener, so row taps arrive in onClick. After each cancellation the code
 * calls onResume() directly.
 */
package com.talvevel.vibrationcontrol.view.list

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.adapter.AbstractRefreshingListAdapter
import com.talvevel.vibrationcontrol.event.AppNotificationEvent
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.RepeatableEvent
import com.talvevel.vibrationcontrol.services.broadcastevents.LocalBroadcast
import com.talvevel.vibrationcontrol.util.Alarms
import com.talvevel.vibrationcontrol.util.MenuIcons
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.util.PrettyTimeString
import com.talvevel.vibrationcontrol.util.extensions.invoke
import com.talvevel.vibrationcontrol.util.extensions.dialog.setNeutral
import com.talvevel.vibrationcontrol.util.extensions.dialog.setPositive
import com.talvevel.vibrationcontrol.util.icons.LoadSingleAppIconTask
import com.talvevel.vibrationcontrol.view.handler.WhatsAppEventHandlerEditActivity
import com.talvevel.vibrationcontrol.view.handler.subhandler.AppHandlerEditActivity
import com.talvevel.vibrationcontrol.viewhelpers.ScrollingTextView

class RemindersActivity : AbstractRefreshingListActivity<RemindersActivity.ReminderView, AbstractRefreshingListAdapter<RemindersActivity.ReminderView>>(), AbstractRefreshingListAdapter.AbstractViewHolder.OnItemClickListener<RemindersActivity.ReminderView> {

    // -- AbstractRefreshingListActivity -- //
    override fun getLayout(): Int {
        return R.layout.activity_generic_list
    }

    override fun getItemUpdateRequired(): Boolean {
        return true
    }

    override fun getItems(): List<ReminderView> {
        // flatMap over the Option drops any alarm whose intent yields no reminder event, so that
        // alarm gets no row.
        return Alarms.list().flatMap { ReminderView.of(it) }
    }

    override fun createAdapter(): AbstractRefreshingListAdapter<ReminderView> {
        // Passing this as the listener sends row taps to onClick below.
        return object : AbstractRefreshingListAdapter<ReminderView>(R.layout.row_reminder, this) {

            override fun createHolder(view: View): AbstractRefreshingListAdapter.AbstractViewHolder<ReminderView> {
                return ViewHolder(view)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return MenuIcons.initMenu(this, menu, R.menu.reminders)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_reminders_stop_all -> {
                // Cancels every listed alarm at once, then onResume() runs again just as it does
                // after a single removal.
                Alarms.cancelAll(this)
                onResume()
                true
            }
            else -> false
        }
    }

    /**
     * The views are nullable because itemView may be null; every lookup then gives null and the ?.
     * calls in set skip that view.
     */
    private inner class ViewHolder(itemView: View?) : AbstractRefreshingListAdapter.AbstractViewHolder<ReminderView>(itemView) {
        val title: TextView? = itemView?.findViewById<ScrollingTextView>(R.id.title)
        val time: TextView? = itemView?.findViewById<ScrollingTextView>(R.id.time)
        val icon: ImageView? = itemView?.findViewById(R.id.appIcon)

        @SuppressLint("SetTextI18n")
        override operator fun set(reminder: ReminderView, listener: AbstractRefreshingListAdapter.AbstractViewHolder.OnItemClickListener<ReminderView>) {
            super.set(reminder, listener)

            title?.text = getTitle(reminder.event)
            // PrettyTimeString.get returns a value that is invoked with the activity as its
            // argument to produce the displayed text.
            time?.text = PrettyTimeString.get(reminder.alarm.approximateTriggerTime())(this@RemindersActivity)
            // The event type's icon is set first; for notification-based events the task below
            // starts loading the posting app's icon for the same view.
            icon?.setImageDrawable(reminder.event.type.getIcon(this@RemindersActivity))

            // Notification based events show the icon of the app that posted them
            if (reminder.event.type.notificationBased) {
                LoadSingleAppIconTask(this.icon).execute((reminder.event as AppNotificationEvent).packageName)
            }
        }

        private fun getTitle(event: Event): String {
            return when {
                event.isTest() -> getString(R.string.dialog_test_delayed)
                // The test check comes first, so a test event gets the test title even if it is
                // also repeatable. A null repeat count shows as 1, e.g. "#1", and a count of 3
                // shows "#3"; other events get an empty title.
                event is RepeatableEvent<*> -> getString(R.string.dialog_reminder_active_title) + " #" + (event.repeated ?: 1)
                else -> ""
            }
        }
    }

    /**
     * Offers three choices: remove the reminder, cancel the dialog, or go to the settings for the
     * event's source.
     */
    override fun onClick(reminder: ReminderView, viewHolder: AbstractRefreshingListAdapter.AbstractViewHolder<ReminderView>) {
        MaterialStyledDialog.Builder(this)
                .setTitle(getString(R.string.dialog_reminder_active_title))
                .setDescription(R.string.dialog_reminder_active_description)
                .setPositive(R.string.dialog_reminder_active_remove, {
                    // Cancels only this row's alarm, then calls onResume() again as the stop-all
                    // menu item does.
                    Alarms.cancelAlarm(this, reminder.alarm)
                    onResume()
                })
                .setNegativeText(android.R.string.cancel)
                .setNeutral(R.string.dialog_reminder_active_goto, {
                    // App events open the handler screen for their package, WhatsApp events open
                    // the WhatsApp handler screen, and other types open nothing; in every case the
                    // activity then finishes.
                    when (reminder.event.type) {
                        Event.Type.App -> AppHandlerEditActivity.goToApp(this, (reminder.event as AppNotificationEvent).packageName, "")
                        Event.Type.WhatsApp -> WhatsAppEventHandlerEditActivity.go(this)
                        else -> {}
                    }

                    finish()
                })
                .setHeaderColor(reminder.event.type.color)
                .setIcon(GoogleMaterial.Icon.gmd_add_alert.invoke(this))
                .withDialogAnimation(true)
                .withIconAnimation(false)
                .show()
    }

    data class ReminderView(val alarm: Alarms.Alarm, val event: Event) {

        companion object {

            fun of(alarm: Alarms.Alarm): Option<ReminderView> {
                // Wraps the event decoded from the alarm's intent; if nothing decodes, the Option
                // stays empty and the alarm is skipped.
                return LocalBroadcast.Reminder.get(alarm.intent).map({ ReminderView(alarm, it) })
            }
        }
    }

    companion object {

        fun go(context: Context) {
            context.startActivity(Intent(context, RemindersActivity::class.java))
        }
    }
}
