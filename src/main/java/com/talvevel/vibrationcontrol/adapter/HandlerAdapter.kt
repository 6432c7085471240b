/*
 * Shows DisplayableHandler items as cards, each with an optional list of sub-rows for its
 * sub-handlers, and opens an edit screen when a card or sub-row is tapped. update stores new items
 * and reloads a Future that looks up contact photo URIs for the contact ids found in them. That
 * Future redraws the list when it finishes. Each ViewHolder binds the card first and clears old
 * sub-rows. It rebuilds the sub-rows only when the stored setting allows it and the handler has
 * sub-items.
 */
package com.talvevel.vibrationcontrol.adapter

import android.app.Activity
import android.net.Uri
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.DisplayableHandler
import com.talvevel.vibrationcontrol.event.handler.DisplayableHandlerWithSubItems
import com.talvevel.vibrationcontrol.event.handler.PhoneRingingEventHandler
import com.talvevel.vibrationcontrol.event.handler.WhatsAppEventHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.AppSubHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandler
import com.talvevel.vibrationcontrol.event.handler.util.HasContactIds
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.Future
import com.talvevel.vibrationcontrol.util.NameResReplacements
import com.talvevel.vibrationcontrol.util.icons.ContactIcons
import com.talvevel.vibrationcontrol.view.handler.PhoneRingingEventHandlerEditActivity
import com.talvevel.vibrationcontrol.view.handler.WhatsAppEventHandlerEditActivity
import com.talvevel.vibrationcontrol.view.handler.subhandler.AppHandlerEditActivity
import com.talvevel.vibrationcontrol.viewhelpers.ScrollingTextView

class HandlerAdapter(val activity: Activity, private val settings: Settings)
    : AbstractRefreshingListAdapter<DisplayableHandler>(R.layout.row_with_sub_rows) {

    /**
     * Photo URIs keyed by contact id. The block reads items when it runs, so it is reloaded after
     * every update. The andFinally redraw lets rows bound before the lookup finished pick up the
     * photos.
     */
    private val contactIcons: Future<Map<String, Uri>> = Future({
        ContactIcons.getMultiple(settings, HasContactIds.find(items))
    }, lazy = false).andFinally {
        notifyDataSetChanged()
    }

    override fun update(items: List<DisplayableHandler>?) {
        super.update(items)
        // The reload comes after super.update so the photo lookup runs against the updated list.
        contactIcons.reload()
    }

    fun displaySubHandlerIcons(value: Boolean) {
        // Only the preference changes; set reads it again on every bind, so the redraw is enough
        // to show or hide sub-rows.
        setDisplaySubHandlerIcons(settings, value)
        notifyDataSetChanged()
    }

    override fun createHolder(view: View): AbstractRefreshingListAdapter.AbstractViewHolder<DisplayableHandler> {
        return ViewHolder(view)
    }

    private inner class ViewHolder(itemView: View) : AbstractRefreshingListAdapter.AbstractViewHolder<DisplayableHandler>(itemView) {

        val handlerCard: CardView? = itemView.findViewById(R.id.card)
        val title: TextView? = itemView.findViewById<ScrollingTextView>(R.id.title)
        val description: TextView? = itemView.findViewById(R.id.description)
        val icon: ImageView? = itemView.findViewById(R.id.appIcon)
        val subHandlersView: LinearLayout? = itemView.findViewById(R.id.sub_rows)

        override fun set(handler: DisplayableHandler, notUsed: AbstractRefreshingListAdapter.AbstractViewHolder.OnItemClickListener<DisplayableHandler>?) {
            showPrimary(handler)

            // Views are recycled, so sub-rows from the previous item must be removed, even when
            // this item will show none.
            subHandlersView?.removeAllViews()

            // Sub-rows need both the setting (true when never stored) and a handler type that
            // carries sub-items.
            if (displaySubHandlerIcons(settings) && handler is DisplayableHandlerWithSubItems<*>) {
                showSecondaryItems(handler)
            }
        }

        fun showPrimary(primary: DisplayableHandler) {
            handlerCard?.setOnClickListener { onPrimaryClick(primary) }
            title?.text = primary.title
            description?.text = primary.pattern.toString()
            icon?.setImageDrawable(primary.getIcon(activity))
        }

        fun showSecondaryItems(primary: DisplayableHandlerWithSubItems<*>) {
            val inflater = LayoutInflater.from(activity)

            for (handler in primary.subHandlers) {
                showSecondaryItem(handler, primary, inflater)
            }
        }

        fun showSecondaryItem(secondary: DisplayableHandler, primary: DisplayableHandlerWithSubItems<*>, inflater: LayoutInflater) {
            // With attachToRoot false the row takes layout params from subHandlersView without
            // being added yet. It is added at the end, once title, click and icon are set.
            val row = inflater.inflate(R.layout.sub_row, subHandlersView, false)

            row.findViewById<ScrollingTextView>(R.id.sub_row_title)?.let {
                NameResReplacements.setText(it, secondary.title, NameResReplacements.subHandlers)
            }

            row.setOnClickListener { onSecondaryClick(secondary, primary) }

            // A one-element set reuses the contact-id lookup; only the first id found is used.
            val handlerContactId = HasContactIds.find(setOf(secondary)).firstOrNull()

            // Prefer the contact's photo; fall back to the handler's own icon
            (handlerContactId?.let { contactIcons.value?.get(it) })?.let { uri ->
                row.findViewById<ImageView>(R.id.sub_row_icon)?.setImageURI(uri)
            } ?: run {
                // Also reached when the map holds no URI for the contact or is not available.
                row.findViewById<ImageView>(R.id.sub_row_icon)?.setImageDrawable(secondary.getIcon(activity))
            }

            subHandlersView?.addView(row)
        }

        fun onPrimaryClick(primary: DisplayableHandler) {
            val icon = handlerCard?.findViewById<View>(R.id.appIcon) as ImageView

            when (primary) {
                is PhoneRingingEventHandler -> PhoneRingingEventHandlerEditActivity.go(activity, icon)
                is WhatsAppEventHandler -> WhatsAppEventHandlerEditActivity.go(activity, icon)
                is AppSubHandler -> AppHandlerEditActivity.goToApp(activity, primary, icon)
            }
        }

        /**
         * Only phone-ringing and WhatsApp parents open a sub-handler editor, with secondary cast
         * to SubHandler. Taps on sub-rows of other parent types do nothing.
         */
        fun onSecondaryClick(secondary: DisplayableHandler, primary: DisplayableHandlerWithSubItems<*>) = when (primary) {
            is PhoneRingingEventHandler -> PhoneRingingEventHandlerEditActivity.goToSubHandler(activity, secondary as SubHandler)
            is WhatsAppEventHandler -> WhatsAppEventHandlerEditActivity.goToSubHandler(activity, secondary as SubHandler)
            else -> {
            }
        }
    }

    companion object {
        private fun displaySubHandlerIcons(settings: Settings): Boolean {
            return settings.getBoolean(R.string.setting_main_show_sub_patterns, true)
        }

        private fun setDisplaySubHandlerIcons(settings: Settings, value: Boolean) {
            settings.setBoolean(R.string.setting_main_show_sub_patterns, value)
        }
    }
}
