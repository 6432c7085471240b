/*
 * Navigation contract for sub-handler edit screens: begin creating a sub-handler, optionally of a
 * given class, or open an existing one.
 */
package com.talvevel.vibrationcontrol.view.handler.subhandler

import android.app.Activity
import android.widget.ImageView
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandler
import kotlin.reflect.KClass

interface SubHandlerEditNavigation<SH : SubHandler> {
  fun newSubHandler(from: Activity, subHandlerClass: KClass<*>? = null)

  fun goToSubHandler(from: Activity, subHandler: SH, animate: ImageView? = null)
}
