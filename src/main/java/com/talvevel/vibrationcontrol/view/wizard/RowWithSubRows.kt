/*
 * Declares a row type that adds no members of its own; it combines the BaseRow, DescriptionRow and
 * ParentRow interfaces over a supplied view and inflater.
 */
package com.talvevel.vibrationcontrol.view.wizard

import android.view.LayoutInflater
import android.view.View

class RowWithSubRows<SubItem : Any>(
    override val view: View,
    override val layoutInflater: LayoutInflater
) : BaseRow<RowWithSubRows<SubItem>>,
    DescriptionRow<RowWithSubRows<SubItem>>,
    ParentRow<SubItem, RowWithSubRows<SubItem>>
