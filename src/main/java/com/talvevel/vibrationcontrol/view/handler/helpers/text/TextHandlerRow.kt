/*
 * Binds a clickable row to a TextEditor: the row title shows the editor's text, and a click opens
 * a material dialog with an EditText prefilled from it. OK stores the trimmed input and redraws
 * the title, and Cancel reassigns the current value. Dialog supplies the dialog's title and
 * description resource ids, header icon and color.
 */
package com.talvevel.vibrationcontrol.view.handler.helpers.text

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil
import com.talvevel.vibrationcontrol.util.extensions.dialog.setNegative
import com.talvevel.vibrationcontrol.util.extensions.dialog.setPositive
import com.talvevel.vibrationcontrol.util.extensions.withText
import com.talvevel.vibrationcontrol.viewhelpers.ScrollingTextView

class TextHandlerRow(private val settings: Settings,
                     private val dialog: Dialog,
                     private val view: View,
                     private val editor: TextEditor) {

    /**
     * textOrBlank turns a null text into "" for display and for prefilling the dialog.
     */
    interface TextEditor {
        fun textOrBlank() = text.orEmpty()

        var text: String?
    }

    init {
        view.setOnClickListener { enterText() }

        // Draws the current text once, so the title is right before any click.
        updateView()
    }

    fun updateView() {
        view.findViewById<ScrollingTextView>(R.id.title)?.text = editor.textOrBlank()
    }

    fun enterText() {
        val edit = EditText(settings.context)
                .withText(editor.textOrBlank())

        MaterialStyledDialog.Builder(settings.context)
                .setTitle(dialog.title)
                .setDescription(dialog.description)
                .setPositive(android.R.string.ok) {
                    // Trimming turns whitespace-only input into "". With this document's
                    // TextEditor, that is vetoed when the old text was non-blank, and updateView
                    // then redraws the unchanged value.
                    editor.text = edit.text.toString().trim()
                    updateView()
                }.setNegative(android.R.string.cancel) {
                    // With the vetoable TextEditor, this runs the veto and, when allowed, calls
                    // onChange with equal old and new values.
                    editor.text = editor.text
                }.setHeaderColor(dialog.color)
                .setIcon(MaterialIconUtil(dialog.icon, settings.context))
                .withDialogAnimation(true)
                .withIconAnimation(false)
                .setCustomView(edit)
                .show()
    }


    data class Dialog(val title: Int,
                      val description: Int,
                      val icon: GoogleMaterial.Icon,
                      val color: Int)

    fun setIcon(icon: Drawable) {
        view.findViewById<ImageView>(R.id.appIcon)?.setImageDrawable(icon)
        view.findViewById<ImageView>(R.id.icon)?.setImageDrawable(icon)
    }
}
