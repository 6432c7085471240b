/*
 * Edits one WhatsApp group sub handler, identified by the group name the user types. doOnCreate
 * loads the handler from the saved state or the intent, or starts from an empty one. It then fills
 * the editor delegate and seeds the name editor, whose callback saves, renames or closes the
 * screen. onResume asks for a name while none is set, and the test notification uses the typed
 * name as its title.
 */
package com.talvevel.vibrationcontrol.view.handler.subhandler

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.AppNotificationEvent
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.handler.WhatsAppEventHandler
import com.talvevel.vibrationcontrol.notifications.com.whatsapp.WhatsAppGroupSubHandler
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.util.Permissions
import com.talvevel.vibrationcontrol.util.extensions.activity.getPersistable
import com.talvevel.vibrationcontrol.view.handler.WhatsAppEventHandlerEditActivity
import com.talvevel.vibrationcontrol.view.handler.helpers.text.TextEditor
import com.talvevel.vibrationcontrol.view.handler.helpers.text.TextHandlerRow
import com.talvevel.vibrationcontrol.viewhelpers.menu.HandlerEditMenuHelper

class WhatsAppGroupSubHandlerEditActivity : AbstractSubHandlerEditActivity<WhatsAppGroupSubHandler>() {

  /**
   * Invoked once in doOnCreate with the loaded handler; editor reads through this delegate, so
   * editor must not be used before that call.
   */
  private val editorInitializer = WhatsAppGroupSubHandler.editor { settings }
  override val editor by editorInitializer

  override val menuHelper by lazy {
    HandlerEditMenuHelper(Event.Type.WhatsApp, this, ringtoneRow, editor) {
      // The event is built when a test runs, so it carries the name as typed at that moment, or a
      // blank title if there is none.
      AppNotificationEvent(
          packageName = WhatsAppEventHandler.packageName,
          notification = AppNotificationEvent.Notification(title = nameEditor.textOrBlank()),
          test = it
      )
    }
  }

  // Nothing entered: leave; first name entered: save and pick a pattern; name changed: replace the stored sub handler
  val nameEditorInit = TextEditor { previous: String?, text: String? ->
    val isEmpty = text.isNullOrBlank()
    val wasEmpty = previous.isNullOrBlank()
    // No branch matches when a set name is cleared, so clearing saves and deletes nothing and the
    // stored name stays.
    when {
      wasEmpty && isEmpty -> finish()
      wasEmpty && !isEmpty -> {
        // text is non-null here because isEmpty is false. For example, previous null and text
        // "Family" saves a copy named Family and opens the pattern picker.
        editor.save { it.copy(name = text!!) }
        patternRows.patternPicker.activate()
      }
      !wasEmpty && !isEmpty -> {
        // Delete runs first, so the stored entry is removed before the copy with the new name is
        // saved.
        editor.delete()
        editor.save { it.copy(name = text!!) }
      }
    }
  }

  val nameEditor by nameEditorInit

  val nameRow by lazy {
    TextHandlerRow(
        settings = settings,
        dialog = TextHandlerRow.Dialog(
            title = R.string.dialog_whatsapp_subpattern_group_title,
            description = R.string.dialog_whatsapp_subpattern_group_description,
            icon = GoogleMaterial.Icon.gmd_person_add,
            color = R.color.gv_whatsapp
        ),
        view = findViewById<LinearLayout>(R.id.row_container).findViewById<View>(R.id.row_name),
        editor = nameEditor
    )
  }

  override fun onResume() {
    super.onResume()

    // A new handler opens straight into the name prompt; if it stays blank, the empty-to-empty
    // branch closes the screen.
    if (nameEditor.text.isNullOrBlank()) nameRow.enterText()
  }

  override fun doOnCreate(savedInstanceState: Bundle?, permissions: Permissions.RequestBuilder) {
    val persisted = this.getPersistable<WhatsAppGroupSubHandler>(savedInstanceState, WhatsAppEventHandlerEditActivity.subHandlerIntentKey)
    editorInitializer(persisted.getOrElse(WhatsAppGroupSubHandler.empty()))

    // Seeds the previous name, which is null for a new handler; onResume then sees it as blank.
    nameEditorInit(persisted.nullable?.name)
    nameRow.setIcon(WhatsAppGroupSubHandler.getIcon(this))

    cooldownRow.resettable()
  }

  override val packageOption: Option<String> = Option.Some(WhatsAppEventHandler.packageName)

}
