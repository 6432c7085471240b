package com.talvevel.vibrationcontrol.view.wizard

import android.app.Activity
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.talvevel.vibrationcontrol.R

/**
 * A generic list built from the [rowLayout].
 * A function [display] is used to initialize the view with the item.
 * A function [update] is called when the data needs to be updated.
 * You need to call the [onCreate] in your activity's onCreate method,
 * and [onResume] in your activity's onResume method.
 */
open class GenericList<Item>(
        private val activity: Activity,
        private val rowLayout: Int,
        private val update: ()->Unit,
        private val display: View.(Item)->Unit): RecyclerView.Adapter<GenericList.GenericViewHolder<in Item>>() {
    // List of items.
    private val items: MutableList<Item> = arrayListOf()

    /**
     * Should be called in your onCreate method.
     */
    fun onCreate() {
        (activity.findViewById(R.id.pattern_list) as RecyclerView).layoutManager = LinearLayoutManager(activity)
        (activity.findViewById(R.id.pattern_list) as RecyclerView).adapter = this
        (activity.findViewById(R.id.refresh_layout) as SwipeRefreshLayout)
                .setColorSchemeColors(activity.resources.getColor(R.color.colorAccent))
        (activity.findViewById(R.id.refresh_layout) as SwipeRefreshLayout).isRefreshing = true
        (activity.findViewById(R.id.refresh_layout) as SwipeRefreshLayout)
                .setOnRefreshListener { update() }

        // The first load starts here while the refresh spinner shows. The update callback must end
        // by calling update(items), which hides it.
        update()
    }

    /**
     * Should be called in your onResume method.
     */
    fun onResume() {
        // Reloads on every resume so changes made in other screens appear.
        update()
    }

    /**
     * Updates this list and notifies the views.
     */
    fun update(items: List<Item>) {
        synchronized(items) {
            // Copies the contents rather than keeping the caller's list. An empty list clears the
            // rows.
            this.items.clear()
            this.items.addAll(items)
            // Must follow the replacement so the RecyclerView re-reads getItemCount and rebinds.
            notifyDataSetChanged()
            (activity.findViewById(R.id.refresh_layout) as SwipeRefreshLayout).isRefreshing = false
            (activity.findViewById(R.id.pattern_list_progress_bar) as ProgressBar).visibility = View.INVISIBLE
        }
    }

    /**
     * Returns the number of items.
     */
    override fun getItemCount(): Int = items.size

    /**
     * Calls the [display] function with the view and the content of the ith item.
     */
    override fun onBindViewHolder(viewHolder: GenericViewHolder<in Item>, i: Int) {
        // i always lies in 0 until items.size, the count reported by getItemCount.
        viewHolder(items[i])
    }

    /**
     * Returns the view holder for this list.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): GenericViewHolder<Item> {
        // attachToRoot is false because the RecyclerView adds the row itself. viewGroup only
        // supplies layout params.
        return GenericViewHolder(activity.layoutInflater.inflate(rowLayout, viewGroup, false), display)
    }

    /**
     * View holder.
     */
    class GenericViewHolder<Item>(itemView: View, val display: View.(Item)->Unit) :
            RecyclerView.ViewHolder(itemView) {

        /**
         * display runs with the row's itemView as receiver.
         */
        operator fun invoke(item: Item) {itemView.display(item)}
    }
}
