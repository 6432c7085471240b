/*
 * Exposes the handler-row alpha extension to Java as a static call.
 */
package com.talvevel.vibrationcontrol.util.extensions.handler.row

import android.graphics.drawable.Drawable

/**
 * Java access
 */
object DrawableUtil {

    @JvmStatic
    fun handlerRowAlpha(drawable: Drawable) = drawable.handlerRowAlpha()

}
