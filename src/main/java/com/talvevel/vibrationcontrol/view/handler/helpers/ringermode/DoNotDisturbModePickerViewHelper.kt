/*
 * Lets the user pick several Do Not Disturb modes from a multi-select PopupSpinner. A private
 * adapter lists every DoNotDisturbMode by its text and converts between the picker's per-position
 * boolean flags and sets of modes. Init preselects the modes passed in as current. Callers then
 * read the selection as a set or attach a change callback, either a plain Function or a lambda
 * that receives the set.
 */
package com.talvevel.vibrationcontrol.view.handler.helpers.ringermode

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.SpinnerAdapter
import android.widget.TextView
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.ringermode.DoNotDisturbMode
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.Function
import com.talvevel.vibrationcontrol.viewhelpers.PopupSpinner

class DoNotDisturbModePickerViewHelper(settings: Settings,
                                       override val  view: View,
                                       title: Int,
                                       allText: Int,
                                       noSelectionText: Int,
                                       current: Set<DoNotDisturbMode>): DoNotDisturbModeViewHelper {

    private val context: Context = settings.context
    private val picker: PopupSpinner
    private val adapter: DoNotDisturbModeSpinnerAdapter

    init {
        this.picker = view.findViewById(R.id.spinner)
        // The adapter lists every DoNotDisturbMode in enum order, and positions in the picker's
        // selection array map to that same order.
        this.adapter = DoNotDisturbModeSpinnerAdapter(DoNotDisturbMode.values(), settings.context)

        val titleView = view.findViewById<TextView>(R.id.title)

        titleView.setText(title)
        picker.setActivator(view)
        picker.setMultiSelect(true)
        picker.setAllText(context.getString(allText))
        picker.setDefaultText(context.getString(noSelectionText))
        // Preselects the modes in current by turning the set into one flag per adapter position.
        picker.setAdapter(adapter, adapter.getSelectionBooleanArray(current))
    }

    override fun selectedDoNotDisturbMode(): Set<DoNotDisturbMode> {
        // Converts the picker's flag array back into the set of modes at the flagged positions.
        return adapter.getItems(picker.getSelected())
    }

    override fun setChangeAction(changeAction: Function) {
        picker.setChangeAction(changeAction)
    }

    /**
     * Lambda variant of setChangeAction that passes the callback the current selection as a set of
     * modes, and returns this for chaining.
     */
    fun withChangeAction(changeAction: (Set<DoNotDisturbMode>) -> Unit): DoNotDisturbModePickerViewHelper {
        picker.setChangeAction(object: Function {
            override fun apply() {
                changeAction(selectedDoNotDisturbMode())
            }
        })

        return this
    }



    /**
     * Holds the modes alongside their display strings so that index i of the strings and index i
     * of modes always refer to the same mode.
     */
    private class DoNotDisturbModeSpinnerAdapter(val modes: Array<DoNotDisturbMode>, internal val context: Context)
        : ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, modes.map { (context.getText(it.text)).toString() }), SpinnerAdapter {

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Inflates a fresh row on every call instead of reusing convertView, and adds 15 px of
            // padding above and below.
            val view = View.inflate(context, android.R.layout.simple_spinner_dropdown_item, null) as TextView
            view.text = getItem(position)
            view.setPadding(0, 15, 0, 15)
            return view
        }

        fun getItems(selection: BooleanArray): Set<DoNotDisturbMode> {
            val res: MutableList<DoNotDisturbMode> = mutableListOf()
            // Expects at least one flag per mode, and a shorter array throws an index exception.
            // For example, flags [true, false, true] over three modes yield the first and third
            // modes.
            modes.forEachIndexed { index, mode -> if (selection[index]) res.add(mode) }
            return res.toSet()
        }

        fun getSelectionBooleanArray(selection: Set<DoNotDisturbMode>): BooleanArray {
            // Inverse of getItems: with three modes and a selection holding only the last one, it
            // returns [false, false, true].
            return modes.map { mode -> selection.contains(mode) }.toBooleanArray()
        }
    }


}
