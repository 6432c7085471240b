/*
 * Launches editor activities for a handler and its sub-handlers from a given activity. The
 * subclass supplies three things: the handler editor class, a fallback sub-handler editor, and a
 * mapping from sub-handler class to editor class. Every launch uses Animator when an ImageView is
 * given and a plain startActivity otherwise. Opening an existing sub-handler saves it first, then
 * passes it serialized under subHandlerIntentKey.
 */
package com.talvevel.vibrationcontrol.view.handler.subhandler

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandler
import com.talvevel.vibrationcontrol.util.Animator
import com.talvevel.vibrationcontrol.util.extensions.bundle.withSerializable
import kotlin.reflect.KClass

abstract class HandlerEditorCompanion<SH : SubHandler>(
    /**
     * Encapsulates handler editor Activity class
     */
    protected val handlerEditor: KClass<*>,
    /**
     * Default [SubHandler] editor Activity class
     */
    protected val defaultSubHandlerEditor: KClass<*>,
    /**
     * Map [SubHandler] to their editor Activity class
     */
    protected val subHandlerEditor: (KClass<*>) -> KClass<*> = { defaultSubHandlerEditor }
) : HandlerEditNavigation, SubHandlerEditNavigation<SH> {

    /**
     * Search key for sub-handler in Intent extras
     */
    val subHandlerIntentKey = "sub-pattern"

    override fun go(from: Activity, animate: ImageView?) {
        if (animate != null) {
            Animator.animateActivity(from, handlerEditor.java, animate)
        } else {
            from.startActivity(Intent(from, handlerEditor.java))
        }
    }

    override fun newSubHandler(from: Activity, subHandlerClass: KClass<*>?) {
        // A null class resolves to defaultSubHandlerEditor. With the default mapping, so does
        // every class. No extras are attached here.
        val editorClass = subHandlerClass?.let { subHandlerEditor.invoke(it) } ?: defaultSubHandlerEditor
        from.startActivity(Intent(from, editorClass.java))
    }

    // The editor is chosen from the runtime class of subHandler, so a mapping keyed on a subclass
    // applies. onSave runs before the sub-handler is serialized into the bundle.
    override fun goToSubHandler(from: Activity, subHandler: SH, animate: ImageView?) {
        // Save current sub-handler
        subHandler.onSave(from)

        // Launch pattern adequate edit activity
        val bundle = Bundle().withSerializable(subHandlerIntentKey, subHandler)
        if (animate != null) {
            Animator.animateActivity(from, subHandlerEditor(subHandler::class).java, animate, bundle)
        } else {
            from.startActivity(Intent(from, subHandlerEditor(subHandler::class).java).putExtras(bundle))
        }
    }

}
