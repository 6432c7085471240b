/*
 * Fills a LinearLayout with one row per sub-handler from the editor. Each row shows the title, the
 * pattern text and an icon, and opens that sub-handler's editor when tapped. Contact pictures for
 * sub-handlers that carry contact ids load through a Future that starts at once in init. When the
 * Future completes, every row is rebuilt so the loaded pictures can replace the default icons. The
 * rows map and the container's children are always cleared and refilled together.
 */
package com.talvevel.vibrationcontrol.view.handler.helpers.subhandlers

import android.app.Activity
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.configuration.SubHandlersEditor
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandler
import com.talvevel.vibrationcontrol.event.handler.util.HasContactIds
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.Future
import com.talvevel.vibrationcontrol.util.NameResReplacements
import com.talvevel.vibrationcontrol.util.icons.ContactIcons
import com.talvevel.vibrationcontrol.view.handler.subhandler.SubHandlerEditNavigation
import com.talvevel.vibrationcontrol.viewhelpers.ScrollingTextView

class SubHandlersList<SH: SubHandler>(private val activity: Activity, private val settings: Settings, val container: LinearLayout, val editor: SubHandlersEditor<SH>, navigation: SubHandlerEditNavigation<in SH>) {
    /**
     * Narrowed to SH by an unchecked cast; it is only ever handed sub-handlers taken from
     * editor.subHandlers.
     */
    val navigation: SubHandlerEditNavigation<SH>
    val contactIcons: Future<Map<String, Uri>>
    val inflater = LayoutInflater.from(container.context)
    /**
     * Keyed by sub-handler, so two equal sub-handlers share one entry, although both of their
     * views stay in the container.
     */
    val rows = mutableMapOf<SH, View>()

    init {
        @Suppress("UNCHECKED_CAST")
        this.navigation = navigation as SubHandlerEditNavigation<SH>
        // Collects contact ids across all sub-handlers; the andFinally step rebuilds the rows once
        // loading ends.
        this.contactIcons = Future({
            ContactIcons.getMultiple(settings, HasContactIds.find(editor.subHandlers))
        }, lazy = false).andFinally { updateRows() }
    }

    fun update() {
        // The rows are rebuilt first with whatever icon map is already held, and the pictures are
        // reloaded afterwards.
        updateRows()
        contactIcons.reload()
    }
    
    private fun updateRows() {
        // Clearing first keeps repeated rebuilds from stacking duplicate rows.
        clear()

        // Rows follow the sub-handlers' natural sort order, not the editor's list order.
        editor.subHandlers.sorted().forEach { subHandler ->
            addRow(subHandler)
        }
    }

    fun clear() {
        rows.clear()
        container.removeAllViews()
    }

    private fun addRow(subHandler: SH) {
        // attachToRoot is false so the view takes the container's layout params but is added
        // explicitly at the end of this method.
        val view = inflater.inflate(R.layout.row_subhandler, container, false)
        NameResReplacements.setText(view.findViewById<ScrollingTextView>(R.id.title), subHandler.title, NameResReplacements.subHandlers)
        view.findViewById<TextView>(R.id.description).text = subHandler.pattern.toString()

        // Use the first contact's picture when one is loaded, otherwise the sub-handler's own icon
        when {
            // value is null until the Future finishes, so rows fall to the default icon. Only the
            // first contact id is checked: with ids [a, b] and a picture only for b, the default
            // icon is used.
            subHandler is HasContactIds && subHandler.contactIds().isNotEmpty() && this.contactIcons.value?.get(subHandler.contactIds().firstOrNull()) != null -> {
                this.contactIcons.value?.get(subHandler.contactIds().firstOrNull())?.let { iconUri ->
                    view.findViewById<ImageView>(R.id.icon)?.setImageURI(iconUri)
                }
            }
            else -> {
                view.findViewById<ImageView>(R.id.icon)?.setImageDrawable(subHandler.getIcon(container.context))
            }
        }

        // The row's icon view is passed along with the sub-handler to the navigation.
        view.setOnClickListener {
            navigation.goToSubHandler(activity, subHandler, view.findViewById<ImageView>(R.id.icon))
        }

        container.addView(view)
        rows.put(subHandler, view)
    }
}
