/*
 * Holds an editable string that refuses to change from non-blank to blank, and reports each
 * accepted change through onChange(old, new) before the new value is stored.
 */
package com.talvevel.vibrationcontrol.view.handler.helpers.text

import com.talvevel.vibrationcontrol.util.LazyPartialInitialisation
import kotlin.properties.Delegates

class TextEditor(initialValue: String?,
                 onChange: (String?, String?) -> Unit)
    : TextHandlerRow.TextEditor {
    companion object {
        operator fun invoke(onChange: (String?, String?) -> Unit):
            LazyPartialInitialisation<TextEditor, String?>
            = LazyPartialInitialisation.partial {
            TextEditor(it, onChange)
        }

        /** Return false when old is not blank and s is blank  */
        fun blockTextToEmpty(old: String?, s: String?): Boolean {
            // For example, old "abc" and new "  " give false, while old null or "" with new ""
            // gives true.
            return !(old != null && !old.isBlank() && (s == null || s.isBlank()))
        }
    }

    /**
     * When the veto returns false, the old value stays and onChange is not called.
     */
    override var text: String? by Delegates.vetoable(initialValue, { _, old, new ->
        val allowed = blockTextToEmpty(old, new)
        if (allowed) {
            onChange(old, new)
        }
        allowed
    })
}
