/*
 * Edit screen for the phone-ringing event handler, built on AbstractHandlerEditActivity with the
 * PhoneRinging type and this class's companion. It supplies lazily built pieces (menu helper,
 * editor, title, icon, tutorials) that the base activity reads. Creation turns off the reminder
 * and cooldown rows, limits the ringtone picker to ringtones, creates the floating add menu and
 * asks for the phone-state permission. A refused phone-state permission disables the handler and
 * closes the screen. The floating menu opens the contact or private-number sub-handler editors,
 * and the back key closes that menu before leaving.
 */
package com.talvevel.vibrationcontrol.view.handler

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.media.RingtoneManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.PhoneRingingEvent
import com.talvevel.vibrationcontrol.event.handler.PhoneRingingEventHandler
import com.talvevel.vibrationcontrol.event.handler.configuration.Deletable
import com.talvevel.vibrationcontrol.event.handler.configuration.EventHandlerEditor
import com.talvevel.vibrationcontrol.event.handler.subhandler.ContactSubHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.PrivateNumberSubHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandler
import com.talvevel.vibrationcontrol.util.Permissions
import com.talvevel.vibrationcontrol.util.Toast
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil
import com.talvevel.vibrationcontrol.util.tutorial.Tutorial
import com.talvevel.vibrationcontrol.view.handler.floating.FloatingButtonHelper
import com.talvevel.vibrationcontrol.view.handler.subhandler.HandlerEditorCompanion
import com.talvevel.vibrationcontrol.view.handler.subhandler.PhoneRingingContactSubHandlerEditActivity
import com.talvevel.vibrationcontrol.view.handler.subhandler.PhoneRingingPrivateNumberSubHandlerEditActivity
import com.talvevel.vibrationcontrol.viewhelpers.menu.HandlerEditMenuHelper

class PhoneRingingEventHandlerEditActivity : AbstractHandlerEditActivity<SubHandler>(
        Event.Type.PhoneRinging,
        PhoneRingingEventHandlerEditActivity) {

    override val menuHelper by lazy {
        // The cast throws ClassCastException on first access unless the editor implements
        // Deletable. The lambda turns the value it receives into a PhoneRingingEvent, which the
        // helper uses for this event type.
        HandlerEditMenuHelper(Event.Type.PhoneRinging, this, ringtoneRow, editor as Deletable) {
            PhoneRingingEvent("", it)
        }
    }

    /**
     * Built from the shared settings on first access, so every later read of editor, including the
     * sub-handler lists below, uses the same instance.
     */
    override val editor: EventHandlerEditor<SubHandler> by lazy {
        PhoneRingingEventHandler.editor(settings)
    }

    override val handlerTitle: String by lazy {
        getString(R.string.activity_edit_handler_call_name)
    }

    override val icon: Drawable by lazy {
        Event.Type.PhoneRinging.getIcon(this)
    }

    /**
     * Delegates to the floating helper, so the first read of tutorials also creates that helper
     * and inflates its layout.
     */
    override val tutorials by lazy {
        floatingButton.tutorials
    }

    override fun doOnCreate(savedInstanceState: Bundle?, permissions: Permissions.RequestBuilder) {
        reminderRow.notSupported()
        cooldownRow.notSupported()
        ringtoneRow.withRingtonePickerType(RingtoneManager.TYPE_RINGTONE)

        // Creates the floating add buttons
        floatingButton

        // READ_CONTACTS is tied to whether the editor already holds any sub handler, while
        // READ_PHONE_STATE is requested every time.
        permissions
                .with(Manifest.permission.READ_PHONE_STATE)
                .with(Manifest.permission.READ_CONTACTS, editor.subHandlers.isNotEmpty())
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only results for PERMISSION_RESULT are checked. If phone-state access is missing from
        // the result, the handler is switched off in settings before the screen finishes, so it is
        // not left enabled without that permission.
        if (requestCode == PERMISSION_RESULT) {
            if (!Permissions.result(settings, permissions, grantResults).grants(Manifest.permission.READ_PHONE_STATE)) {
                PhoneRingingEventHandler.disable(settings)

                Toast.show(this, R.string.permissions_phone_denied_handler)
                finish()
            }
        }
    }

    override fun onBackPressed() {
        // A press that only closes an open add menu is consumed and the activity stays; the normal
        // back handling runs only when the menu was already closed.
        if (!floatingButton.onBackPressed()) super.onBackPressed()
    }

    /**
     * Resolved lazily because it looks up content_layout, which exists only after the layout is
     * set.
     */
    val floatingButton by lazy {
        AddPhoneSubHandlerFloatingButtonHelper(findViewById<FrameLayout>(R.id.content_layout))
    }

    /**
     * Inner class so its listeners can reach the activity's editor, settings and
     * subHandlerNavigation.
     */
    inner class AddPhoneSubHandlerFloatingButtonHelper(viewGroup: ViewGroup) : FloatingButtonHelper(
            this@PhoneRingingEventHandlerEditActivity,
            settings,
            viewGroup,
            R.layout.floating_add_phone_sub_handler) {

        /**
         * findViewById may return null, so each button is nullable and every later use goes
         * through a safe call.
         */
        val addButton = activity.findViewById<FloatingActionMenu>(R.id.add_sub_handler)?.apply {
            setClosedOnTouchOutside(true)
        }

        val addContact = activity.findViewById<FloatingActionButton>(R.id.add_contact)?.apply {
            setImageDrawable(MaterialIconUtil.colorRes(GoogleMaterial.Icon.gmd_person_add, R.color.gv_graySuperLight, activity))

            setOnClickListener {
                activity.startActivity(Intent(it.context, PhoneRingingContactSubHandlerEditActivity::class.java))
                // Closed without animation because the new activity is already being started.
                addButton?.close(false)
            }
        }

        val addPrivateNumber = activity.findViewById<FloatingActionButton>(R.id.add_private_number)?.apply {
            setImageDrawable(MaterialIconUtil.colorRes(GoogleMaterial.Icon.gmd_person_outline, R.color.gv_graySuperLight, activity))

            setOnClickListener {
                // At most one private-number sub handler is edited from here. With two in the list
                // the first one opens, and with none the navigation creates a new one.
                val subHandlers = editor.subHandlers.filterIsInstance(PrivateNumberSubHandler::class.java)
                if (subHandlers.isNotEmpty())
                    subHandlerNavigation.goToSubHandler(activity, subHandlers.first())
                else
                    subHandlerNavigation.newSubHandler(activity, PrivateNumberSubHandler::class)

                addButton?.close(false)
            }
        }

        /**
         * Two steps joined with plus: the first targets the contact button and carries a callback
         * that opens the menu, which makes the private-number button reachable. The second passes
         * null in that slot and supplies a callback that marks the floating-call tutorial setting
         * as shown.
         */
        override val tutorials = Tutorial.invoke(settings, R.string.setting_tutorial_floating_call) {
            Tutorial(Tutorial.Target.invoke(
                    activity.findViewById<View>(R.id.add_contact),
                    R.string.tutorial_floating_sms_mms_call_contact_title,
                    R.string.tutorial_floating_sms_mms_call_contact_description), {
                addButton?.open(false)
            }) + Tutorial(Tutorial.Target.invoke(
                    activity.findViewById<View>(R.id.add_private_number),
                    R.string.tutorial_floating_phone_private_number_title,
                    R.string.tutorial_floating_phone_private_number_description) , null, {
                Tutorial.markShown(settings, R.string.setting_tutorial_floating_call)
            })
        }

        fun onBackPressed(): Boolean {
            // A missing menu counts as closed, so the method returns false and the back press
            // falls through to the activity.
            val opened = addButton?.isOpened ?: false
            if (opened) {
                addButton?.close(true)
            }
            return opened
        }
    }

    companion object : HandlerEditorCompanion<SubHandler>(
            PhoneRingingEventHandlerEditActivity::class,
            PhoneRingingContactSubHandlerEditActivity::class,
            {
                /**
                 * Contact sub handlers also serve as the default sub-handler editor given above,
                 * while private-number sub handlers open their own editor.
                 */
                when (it) {
                    PrivateNumberSubHandler::class -> PhoneRingingPrivateNumberSubHandlerEditActivity::class
                    ContactSubHandler::class -> PhoneRingingContactSubHandlerEditActivity::class
                    else -> TODO()
                }
            }) {

        // JvmStatic exposes go as a static method to Java callers, and it only forwards to the
        // base companion.
        @JvmStatic
        override fun go(from: Activity, animate: ImageView?) {
            super.go(from, animate)
        }
    }
}
