/*
 * Lists the recorded event results held by History and lets the user replay any of them.
 * getItemUpdateRequired always returns true, so every refresh from the base activity reloads
 * History.list. Each row shows the event name, pattern, a status line, a formatted time, an icon
 * and optional reminder text. The clear menu item empties History and reloads through onResume. A
 * tap replays the result with the vibrator, and it adds a media player only if a ringtone is
 * present.
 */
package com.talvevel.vibrationcontrol.view.list

import android.content.Context
import android.media.MediaPlayer
import android.os.Vibrator
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.adapter.AbstractRefreshingListAdapter
import com.talvevel.vibrationcontrol.adapter.AbstractRefreshingListAdapter.AbstractViewHolder
import com.talvevel.vibrationcontrol.event.handler.result.EventResult
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.History
import com.talvevel.vibrationcontrol.util.MenuIcons
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.util.PrettyTimeString
import com.talvevel.vibrationcontrol.util.icons.LoadSingleAppIconTask
import com.talvevel.vibrationcontrol.viewhelpers.ScrollingTextView

class HistoryActivity : AbstractRefreshingListActivity<EventResult, AbstractRefreshingListAdapter<EventResult>>(),
        AbstractViewHolder.OnItemClickListener<EventResult> {
    /**
     * Lazy, so Settings is built on the first replay, not at creation.
     */
    private val settings by lazy { Settings(this) }

    override fun getLayout(): Int = R.layout.activity_generic_list

    override fun getItemUpdateRequired(): Boolean = true

    override fun getItems(): List<EventResult> = History.list()

    /**
     * An anonymous adapter whose only job is to supply this activity's ViewHolder for each row.
     */
    override fun createAdapter(): AbstractRefreshingListAdapter<EventResult> = object : AbstractRefreshingListAdapter<EventResult>(R.layout.row_history, this@HistoryActivity) {
        override fun createHolder(view: View): AbstractViewHolder<EventResult> = ViewHolder(view)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean = MenuIcons.initMenu(this, menu, R.menu.history)

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.menu_history_clear -> {
            History.clear()
            // Reloads right away so the now empty history shows.
            onResume()
            true
        }
        else -> false
    }

    override fun onClick(eventResult: EventResult, viewHolder: AbstractViewHolder<EventResult>) {
        // Fetched on each tap; the empty lambda passed to play below means nothing runs once
        // playback ends.
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator

        // Replays the recorded result; a media player is only needed when a ringtone was set
        eventResult.play(settings, vibrator,
                if (eventResult.ringtone.nonEmpty) Option.Some(MediaPlayer()) else Option.None(), {})
    }

    private inner class ViewHolder(itemView: View?) : AbstractViewHolder<EventResult>(itemView) {
        /**
         * itemView may be null, in which case every view field is null and set skips it. The views
         * are found as ScrollingTextView but held as TextView.
         */
        val title: TextView? = itemView?.findViewById(R.id.title) as ScrollingTextView?
        val status: TextView? = itemView?.findViewById(R.id.status) as ScrollingTextView?
        val pattern: TextView? = itemView?.findViewById(R.id.pattern) as ScrollingTextView?
        val time: TextView? = itemView?.findViewById(R.id.time) as ScrollingTextView?
        val icon: ImageView? = itemView?.findViewById(R.id.appIcon) as ImageView?
        val reminder: TextView? = itemView?.findViewById(R.id.reminder) as ScrollingTextView?

        override fun set(eventResult: EventResult, listener: AbstractViewHolder.OnItemClickListener<EventResult>) {
            super.set(eventResult, listener)

            title?.text = eventResult.eventName
            pattern?.text = eventResult.pattern.toString()
            status?.text = status(itemView.context, eventResult)
            // get returns a function of the context, which is called at once with this activity to
            // build the text.
            time?.text = PrettyTimeString.get(eventResult.time).invoke(this@HistoryActivity)

            // The image is cleared first so a recycled row does not keep another result's icon. A
            // task is started for each package name, and if there is none the icon stays empty.
            if (eventResult.type.notificationBased) {
                icon?.setImageDrawable(null)
                eventResult.packageName.forEach {
                    LoadSingleAppIconTask(icon).execute(it)
                }
            } else {
                icon?.setImageDrawable(eventResult.type.getIcon(this@HistoryActivity))
            }

            // Hidden when there is no reminder. Each entry overwrites the text, so the last one
            // iterated decides what shows.
            reminder?.visibility = if (eventResult.reminder.isEmpty()) View.GONE else View.VISIBLE
            eventResult.reminder.forEach {
                // A played reminder also shows how many repeats have run; a reminder that is only
                // set shows interval and repeat count.
                if (it.isReminder) {
                    reminder?.text = resources.getString(R.string.activity_history_reminder_played,
                            it.intervalMinutes,
                            it.repeat,
                            it.repeated)
                } else {
                    reminder?.text = resources.getString(R.string.activity_history_reminder_set,
                            it.intervalMinutes,
                            it.repeat)
                }
            }
        }

        /**
         * Checks run in this order, so a result that is both blocked by cooldown and a screen-on
         * pattern shows the cooldown text. The normal text is used only when no flag is set.
         */
        private fun status(context: Context, eventResult: EventResult): String = when {
            eventResult.isBlockedByCooldown -> context.getString(R.string.activity_history_result_blocked_by_cooldown, eventResult.handlerName)
            eventResult.isScreenOnPattern -> context.getString(R.string.activity_history_result_screen_on, eventResult.handlerName)
            eventResult.isInCallPattern -> context.getString(R.string.activity_history_result_in_call, eventResult.handlerName)
            else -> context.getString(R.string.activity_history_result_normal, eventResult.handlerName)
        }
    }
}
