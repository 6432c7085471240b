/*
 * Drives a multi-select PopupSpinner that lists every RingerMode in declaration order. The adapter
 * turns a set of modes into a per-position BooleanArray for the initial checks, and turns the
 * spinner's BooleanArray back into a set. For that to work, the spinner positions, the adapter
 * labels and RingerMode.values() must stay in the same order. Callers either read the selection
 * with selectedRingerModes or have it pushed to them through withChangeAction.
 */
package com.talvevel.vibrationcontrol.view.handler.helpers.ringermode

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.ringermode.RingerMode
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.Function
import com.talvevel.vibrationcontrol.viewhelpers.PopupSpinner

class RingerModePickerViewHelper(settings: Settings, view: View, titleId: Int, allText: Int, noSelectionText: Int, ringerModes: Set<RingerMode>) {
    private val context: Context
    private val picker: PopupSpinner
    private val adapter: RingerModeSpinnerAdapter

    init {
        this.context = settings.context
        this.picker = view.findViewById<View>(R.id.spinner) as PopupSpinner

        this.adapter = RingerModeSpinnerAdapter(RingerMode.values(), settings.context)

        val title = view.findViewById<View>(R.id.title) as TextView
        title.setText(titleId)

        this.picker.setActivator(view)
        this.picker.setMultiSelect(true)
        this.picker.setAllText(context.getString(allText))
        this.picker.setDefaultText(context.getString(noSelectionText))
        // Modes in the given set start checked and all others start unchecked.
        this.picker.setAdapter(this.adapter, this.adapter.getSelectionBooleanArray(ringerModes))
    }

    fun selectedRingerModes(): Set<RingerMode> {
        return adapter.getItems(picker.selected)
    }

    /**
     * Passes the Function straight to the spinner, so the callback gets no selection and must call
     * selectedRingerModes itself.
     */
    fun setChangeAction(changeAction: Function) {
        picker.setChangeAction(changeAction)
    }

    /**
     * Decodes the selection on every change and returns this, which lets a caller build the helper
     * and attach the action in one expression.
     */
    fun withChangeAction(changeAction: (Set<RingerMode>) -> Unit): RingerModePickerViewHelper {
        picker.setChangeAction(object : Function {
            override fun apply() {
                changeAction(selectedRingerModes())
            }
        })
        return this
    }

    /**
     * Labels are resolved from each mode's text resource once, at construction, in the same order
     * as ringerModes.
     */
    private class RingerModeSpinnerAdapter(val ringerModes: Array<RingerMode>, internal val context: Context) : ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, ringerModes.map({ context.getText(it.text).toString() })) {

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = View.inflate(context, android.R.layout.simple_spinner_dropdown_item, null) as TextView
            row.text = getItem(position)
            // Adds 15 pixels above and below each dropdown row.
            row.setPadding(0, 15, 0, 15)
            return row
        }

        fun getItems(selection: BooleanArray): Set<RingerMode> {
            // Keeps the modes whose index is true, so with three modes and [false, true, false]
            // only the second mode is returned. The selection array must be at least as long as
            // ringerModes.
            return ringerModes.filterIndexed { idx, _ -> selection[idx] }.toSet()
        }

        // The inverse of getItems: with three modes and a set holding only the third, the result
        // is [false, false, true].
        fun getSelectionBooleanArray(selection: Set<RingerMode>): BooleanArray =
            ringerModes.map({ selection.contains(it) }).toBooleanArray()
    }
}
