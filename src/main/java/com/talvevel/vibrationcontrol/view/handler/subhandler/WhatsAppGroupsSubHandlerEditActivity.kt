/*
 * Edits the WhatsApp sub handler for group messages in general, so this screen has no group name
 * to enter. doOnCreate loads the handler from the saved state or the intent, or uses an empty one.
 * It then fills the editor delegate, which must happen before the editor or the menu helper is
 * used. The name row only shows a fixed title and the single-group icon.
 */
package com.talvevel.vibrationcontrol.view.handler.subhandler

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.AppNotificationEvent
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.handler.WhatsAppEventHandler
import com.talvevel.vibrationcontrol.notifications.com.whatsapp.WhatsAppGroupSubHandler
import com.talvevel.vibrationcontrol.notifications.com.whatsapp.WhatsAppGroupsSubHandler
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.util.Permissions
import com.talvevel.vibrationcontrol.util.extensions.activity.getPersistable
import com.talvevel.vibrationcontrol.view.handler.WhatsAppEventHandlerEditActivity
import com.talvevel.vibrationcontrol.viewhelpers.ScrollingTextView
import com.talvevel.vibrationcontrol.viewhelpers.menu.HandlerEditMenuHelper

class WhatsAppGroupsSubHandlerEditActivity : AbstractSubHandlerEditActivity<WhatsAppGroupsSubHandler>() {

  /**
   * Invoked once in doOnCreate; editor has no handler to read until that call.
   */
  private val editorInitializer = WhatsAppGroupsSubHandler.editor { settings }
  override val editor by editorInitializer

  override val menuHelper by lazy {
    HandlerEditMenuHelper(Event.Type.WhatsApp, this, ringtoneRow, editor) {
      AppNotificationEvent(
          packageName = WhatsAppEventHandler.packageName,
          notification = AppNotificationEvent.Notification(tickerText = "Message from Test @ Test"),
          test = it
      )
    }
  }

  override fun doOnCreate(savedInstanceState: Bundle?, permissions: Permissions.RequestBuilder) {
    editorInitializer(this.getPersistable<WhatsAppGroupsSubHandler>(savedInstanceState, WhatsAppEventHandlerEditActivity.subHandlerIntentKey).getOrElse(WhatsAppGroupsSubHandler.empty()))

    // The row with the row_name id is only labelled here and is bound to no text editor, so it
    // does not open a name prompt.
    findViewById<View>(R.id.row_name).findViewById<ScrollingTextView>(R.id.title).setText(R.string.activity_edit_sub_handler_whatsapp_groups)
    findViewById<View>(R.id.row_name).findViewById<ImageView>(R.id.appIcon).setImageDrawable(WhatsAppGroupSubHandler.getIcon(this))

    cooldownRow.resettable()
  }

  override val packageOption: Option<String> = Option.Some(WhatsAppEventHandler.packageName)

}
