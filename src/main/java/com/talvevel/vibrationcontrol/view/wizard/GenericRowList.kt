package com.talvevel.vibrationcontrol.view.wizard

import android.app.Activity
import com.talvevel.vibrationcontrol.R

/**
 * A generic row list which calls the [display] callback to initialize the views.
 */
class GenericRowList<Item>(
        activity: Activity,
        update: ()->Unit,
        display: (Row, Item)->Unit): GenericList<Item>(activity, R.layout.row, update, {display(Row(this), it)})
