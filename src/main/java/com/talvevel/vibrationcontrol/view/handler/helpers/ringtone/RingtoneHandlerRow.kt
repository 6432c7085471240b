/*
 * Shows or hides a ringtone row based on the editor's ringtone flag, gives it a note icon, and
 * builds a RingtoneViewHelper that writes each chosen ringtone back into the editor. The host must
 * pass activity results and permission callbacks to this row, which hands them to the picker.
 * Visibility doubles as the enabled state: enable() changes the view and the editor flag together,
 * and isRingtoneEnabled() reads the view.
 */
package com.talvevel.vibrationcontrol.view.handler.helpers.ringtone

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView

import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.configuration.RingtoneEditor
import com.talvevel.vibrationcontrol.util.FunctionI
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.util.Permissions
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil
import com.talvevel.vibrationcontrol.util.extensions.black
import com.talvevel.vibrationcontrol.util.extensions.handler.row.DrawableUtil.handlerRowAlpha

class RingtoneHandlerRow(activity: Activity, val view: View, val editor: RingtoneEditor): Permissions.NeedsPermissions {
    /**
     * Built once from the row view's context and reused for the icon below.
     */
    private val icon = handlerRowAlpha(GoogleMaterial.Icon.gmd_music_note.black(view.context))

    init {
        view.visibility = if (editor.ringtoneEnabled) View.VISIBLE else View.GONE
        view.findViewById<ImageView>(R.id.icon).setImageDrawable(icon)
    }

    /**
     * Kotlin runs property initializers and init blocks in source order, so this picker is built
     * after the row's visibility and icon are set, starting from the editor's saved ringtone.
     */
    val ringtonePicker: RingtoneViewHelper = RingtoneViewHelper.Builder(activity, view)
            .withTitle(R.string.activity_edit_handler_ringtone_title)
            .withDescription(R.string.activity_edit_handler_ringtone_description)
            .withCurrentValue(editor.ringtone)
            .withChangeAction(object : FunctionI<Option<Uri>> {
                // Every Option the picker gives is stored as is, including an empty one.
                override fun apply(input: Option<Uri>) {
                    editor.ringtone = input
                }
            })
            .create()
    
    override fun onPermissionsResult(result: Permissions.Result) {
        super.onPermissionsResult(result)
    }

    fun enable(ringtoneEnabled: Boolean) {
        view.visibility = if (ringtoneEnabled) View.VISIBLE else View.GONE
        editor.ringtoneEnabled = ringtoneEnabled
    }

    /**
     * Chainable setter; calling it also enables the ringtone, even if the editor had it switched
     * off.
     */
    fun withRingtonePickerType(type: Int): RingtoneHandlerRow {
        enable(true)
        ringtonePicker.ringtoneType = type
        return this
    }

    /**
     * Agrees with editor.ringtoneEnabled only while visibility is changed through init and
     * enable().
     */
    fun isRingtoneEnabled(): Boolean = view.visibility == View.VISIBLE

    /**
     * Results are passed on without checking requestCode; the picker decides which ones to act on.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        ringtonePicker.onActivityResult(requestCode, resultCode, data)
    }

    override fun permissions(): Set<String> = ringtonePicker.permissions()

    override fun onPermissionGranted() {
        ringtonePicker.onPermissionGranted()
    }

    override fun onPermissionDenied() {
        ringtonePicker.onPermissionDenied()
    }
}
