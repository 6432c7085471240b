/*
 * Edit screen for a private-number sub-handler that reacts to phone ringing. doOnCreate loads the
 * sub-handler through getPersistable under the sub-handler key and passes it to editorInitializer,
 * which also backs editor. menuHelper is built lazily from ringtoneRow and editor, so its first
 * use must come after that call. The name row and the reminder, cooldown and ringtone rows are
 * then set up for this case.
 */
package com.talvevel.vibrationcontrol.view.handler.subhandler

import android.media.RingtoneManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.PhoneRingingEvent
import com.talvevel.vibrationcontrol.event.handler.PhoneRingingEventHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.PrivateNumberSubHandler
import com.talvevel.vibrationcontrol.util.Permissions
import com.talvevel.vibrationcontrol.util.extensions.activity.getPersistable
import com.talvevel.vibrationcontrol.view.handler.PhoneRingingEventHandlerEditActivity
import com.talvevel.vibrationcontrol.viewhelpers.ScrollingTextView
import com.talvevel.vibrationcontrol.viewhelpers.menu.HandlerEditMenuHelper

class PhoneRingingPrivateNumberSubHandlerEditActivity : AbstractSubHandlerEditActivity<PrivateNumberSubHandler>() {

  /**
   * Used both as the delegate behind editor and as the function doOnCreate calls with the
   * sub-handler, so editor depends on that call having run.
   */
  private val editorInitializer =
    PhoneRingingEventHandler.subEditor<PrivateNumberSubHandler> { settings }
  override val editor by editorInitializer
  override val menuHelper by lazy {
    HandlerEditMenuHelper(
      Event.Type.PhoneRinging,
      this,
      ringtoneRow,
      editor,
      { PhoneRingingEvent(null, it) }
    )
  }

  override fun doOnCreate(savedInstanceState: Bundle?, permissions: Permissions.RequestBuilder) {
    editorInitializer(
      this.getPersistable<PrivateNumberSubHandler>(
        savedInstanceState,
        PhoneRingingEventHandlerEditActivity.subHandlerIntentKey
      ).getOrElse(PrivateNumberSubHandler.empty(Event.Type.PhoneRinging))
    )

    // name row
    with(findViewById<View>(R.id.row_name)) {
      findViewById<ScrollingTextView>(R.id.title).setText(R.string.activity_edit_sub_handler_phone_private_number)
      findViewById<ImageView>(R.id.appIcon).setImageDrawable(PrivateNumberSubHandler.getIcon(this@PhoneRingingPrivateNumberSubHandlerEditActivity))
    }

    reminderRow.notSupported()
    cooldownRow.notSupported()
    // Restricts the ringtone picker to ringtone sounds.
    ringtoneRow.withRingtonePickerType(RingtoneManager.TYPE_RINGTONE)
  }
}
