/*
 * Shows long toasts from a string resource, a resource formatted with string arguments, or plain
 * text; the formatted overload resolves the resource first and then shows the resulting text.
 */
package com.talvevel.vibrationcontrol.util

import android.content.Context

object Toast {

    @JvmStatic
    fun show(context: Context, text: Int) {
        android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_LONG).show()
    }

    @JvmStatic
    fun show(context: Context, text: Int, vararg parameters: String) {
        val string = context.getString(text, *parameters)
        show(context, string)
    }

    @JvmStatic
    fun show(context: Context, text: String) {
        android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_LONG).show()
    }

}
