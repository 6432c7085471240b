/*
 * Maps sub-handler keys to string resources so that a known key is shown as its resource text,
 * while any other text is shown unchanged.
 */
package com.talvevel.vibrationcontrol.util

import android.content.Context
import android.widget.TextView
import com.talvevel.vibrationcontrol.R

object NameResReplacements {

    val subHandlers = mapOf<String, Int>(
            "whatsapp-groups" to R.string.activity_edit_sub_handler_whatsapp_groups,
            "private-number" to R.string.activity_edit_sub_handler_phone_private_number
    )

    operator fun Map<String, Int>.invoke(context: Context, text: String) =
            this[text] ?.let { context.getString(it) ?: text } ?: text

    /**
     * For a known key the TextView is given the resource id, otherwise the raw text is set
     * directly.
     */
    operator fun Map<String, Int>.invoke(textView: TextView, text: String) =
            this[text] ?.let { textView.setText(it) } ?: textView.setText(text)

    fun setText(textView: TextView, text: String, replacements: Map<String, Int>) = replacements.invoke(textView, text)

}
