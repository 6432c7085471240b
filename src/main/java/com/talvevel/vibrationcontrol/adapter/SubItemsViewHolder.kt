/*
 * Binds a list item plus a column of sub-item views under it, leaving how each is drawn to
 * subclasses. set draws the primary item and clears sub-views left in the recycled view. When
 * showSubItems allows, it adds one view for each element that subItems returns for the item.
 */
package com.talvevel.vibrationcontrol.adapter

import android.view.View
import android.widget.LinearLayout

abstract class SubItemsViewHolder<Item, SubItem>(itemView: View?, val subItemsView: LinearLayout?, val subItems: (Item) -> Iterable<SubItem>) : AbstractRefreshingListAdapter.AbstractViewHolder<Item>(itemView) {

    override fun set(item: Item, listener: AbstractRefreshingListAdapter.AbstractViewHolder.OnItemClickListener<Item>?) {
        showPrimaryItem(item, listener)

        subItemsView?.removeAllViews()

        if (showSubItems(item)) {
            showSecondaryItems(item)
        }
    }

    abstract fun showPrimaryItem(primary: Item, listener: AbstractRefreshingListAdapter.AbstractViewHolder.OnItemClickListener<Item>?)

    /**
     * Subclasses override this to hide sub-items for some items.
     */
    open fun showSubItems(item: Item) = true

    fun showSecondaryItems(primary: Item) {
        for (subItem in subItems(primary)) {
            subItemsView?.addView(showSecondaryItem(subItem, primary))
        }
    }

    abstract fun showSecondaryItem(secondary: SubItem, primary: Item): View
}
