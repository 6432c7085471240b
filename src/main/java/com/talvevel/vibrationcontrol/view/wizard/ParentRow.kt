/*
 * Fills a row's top card and its sub-row layout, both found by id in view; top hands the card to a
 * callback and returns this as R for chaining.
 */
package com.talvevel.vibrationcontrol.view.wizard

import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

/**
 * Row containing sub-rows.
 */
interface ParentRow<SubItem, R : ParentRow<SubItem, R>> {
    val view: View
    val layoutInflater: LayoutInflater

    fun top(f: (View)->Unit): R {
        f(view.findViewById(com.talvevel.vibrationcontrol.R.id.top_row) as CardView)
        return this as R
    }

    fun subRows(items: ()->List<SubItem>, display: (SubRow, SubItem)->Unit) {
        subRows(items(), display)
    }

    fun subRows(items: List<SubItem>, display: (SubRow, SubItem)->Unit) {
        (view.findViewById(com.talvevel.vibrationcontrol.R.id.sub_rows) as LinearLayout).removeAllViews()

        // The layout was emptied just above, so an empty list leaves it blank; display runs once
        // per item with a fresh SubRow.
        items.forEach {
            display(SubRow((view.findViewById(com.talvevel.vibrationcontrol.R.id.sub_rows) as LinearLayout), layoutInflater), it)
        }
    }
}
