/*
 * Sets up the floating add menu on a host activity. Its app and call buttons open the app list or
 * the phone-ringing handler editor, and its SMS and MMS buttons show an explanatory dialog. All
 * views are looked up when the helper is built, so the activity's layout must already be set.
 * Every button closes the menu after acting. The host uses onBackPressed, setPhoneHandlerExists
 * and tutorials for back handling, the call-button state and the guided tour.
 */
package com.talvevel.vibrationcontrol.view.main

import android.app.Activity
import android.content.Intent
import android.view.View
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil
import com.talvevel.vibrationcontrol.util.tutorial.Tutorial
import com.talvevel.vibrationcontrol.view.handler.PhoneRingingEventHandlerEditActivity
import com.talvevel.vibrationcontrol.view.list.AppListActivity

class MainEventHandlerFloatingButtonHelper(private val activity: Activity) {
    /**
     * Property initializers run before the init block, so these lookups are done by the time init
     * attaches icons and listeners; any id absent from the layout yields null, and the safe calls
     * then skip that button.
     */
    val mAddButton: FloatingActionMenu? = activity.findViewById(R.id.add)
    val mAddSms: FloatingActionButton? = activity.findViewById(R.id.add_sms_pattern)
    val mAddMms: FloatingActionButton? = activity.findViewById(R.id.add_mms_pattern)
    val mAddCall: FloatingActionButton? = activity.findViewById(R.id.add_call_pattern)
    val mAddApp: FloatingActionButton? = activity.findViewById(R.id.add_app_pattern)
    val mAddCallContact: FloatingActionButton? = activity.findViewById(R.id.add_call_contact_pattern)

    init {
        // Tapping anywhere outside the expanded menu collapses it.
        mAddButton?.setClosedOnTouchOutside(true)

        mAddSms?.setImageDrawable(
                MaterialIconUtil.colorRes(GoogleMaterial.Icon.gmd_sms, R.color.gv_graySuperLight, activity)
        )
        mAddMms?.setImageDrawable(
                MaterialIconUtil.colorRes(GoogleMaterial.Icon.gmd_mms, R.color.gv_graySuperLight, activity)
        )
        mAddCall?.setImageDrawable(
                MaterialIconUtil.colorRes(GoogleMaterial.Icon.gmd_phone, R.color.gv_graySuperLight, activity)
        )
        mAddApp?.setImageDrawable(
                MaterialIconUtil.colorRes(GoogleMaterial.Icon.gmd_android, R.color.gv_graySuperLight, activity)
        )
        mAddCallContact?.setImageDrawable(
                MaterialIconUtil.colorRes(GoogleMaterial.Icon.gmd_person_add, R.color.gv_graySuperLight, activity).sizeDp(18)
        )

        mAddApp?.setOnClickListener {
            val intent = Intent(it.context, AppListActivity::class.java)
            activity.startActivity(intent)

            // Collapsing after startActivity means the menu is already closed when the user
            // returns to this screen.
            close()
        }
        mAddSms?.setOnClickListener {
            // SMS and MMS share the same dialog, so neither button leads to an editor.
            googleBlockedSMS()
            close()
        }
        mAddMms?.setOnClickListener {
            googleBlockedSMS()
            close()
        }
        mAddCall?.setOnClickListener {
            PhoneRingingEventHandlerEditActivity.go(activity)

            close()
        }
        mAddCallContact?.setOnClickListener {
            // This button is visible only after setPhoneHandlerExists(true), so it is reachable
            // only once a phone handler exists.
            PhoneRingingEventHandlerEditActivity.newSubHandler(activity)

            close()
        }
    }

    fun open() {
        mAddButton?.open(true)
    }

    fun close() {
        mAddButton?.close(true)
    }

    /**
     * Returns true when the back press was consumed: an open menu is closed and the caller should
     * skip its default back action; a closed or missing menu gives false.
     */
    fun onBackPressed(): Boolean {
        val needClosing = mAddButton?.isOpened ?: false
        if (needClosing) {
            mAddButton?.close(true)
        }

        return needClosing
    }

    /**
     * With true, the call button reads as edit and the contact button appears; with false, it
     * reads as add and the contact button is GONE, taking no layout space.
     */
    fun setPhoneHandlerExists(exists: Boolean) {
        if (exists) {
            mAddCall?.labelText = activity.getString(R.string.floating_edit_call)
            mAddCallContact?.visibility = View.VISIBLE
        } else {
            mAddCall?.labelText = activity.getString(R.string.floating_add_call)
            mAddCallContact?.visibility = View.GONE
        }
    }

    // SMS and MMS patterns are not available; explain this in a dialog instead
    fun googleBlockedSMS() {
        // Nothing is stored, so the dialog appears again on every tap.
        MaterialStyledDialog.Builder(activity)
                .setTitle(activity.getString(R.string.dialog_sms_mms_unavailable_title))
                .setDescription(R.string.dialog_sms_mms_unavailable_description)
                .setPositiveText(android.R.string.ok)
                .setHeaderColor(R.color.gv_red)
                .setIcon(MaterialIconUtil.invoke(GoogleMaterial.Icon.gmd_error, activity))
                .withDialogAnimation(true)
                .withIconAnimation(false)
                .show()
    }

    /**
     * The first step opens the menu without animation so its buttons are on screen to be
     * highlighted. The second step closes it and calls markShown, so the tour is recorded as shown
     * only when that final after hook runs.
     */
    fun tutorials(settings: Settings): Tutorial.Sequence? {
        return Tutorial(settings, R.string.setting_tutorial_floating_main) {
            Tutorial(
                    target = Tutorial.Target(
                            view = activity.findViewById<FloatingActionButton>(R.id.add_call_pattern),
                            title = R.string.floating_add_call,
                            description = R.string.tutorial_floating_main_add_call
                    ),
                    before = {
                        mAddButton?.open(false)
                    }
            ) + Tutorial(
                    target = Tutorial.Target(
                            view = activity.findViewById<FloatingActionButton>(R.id.add_app_pattern),
                            title = R.string.floating_add_app,
                            description = R.string.tutorial_floating_main_add_app
                    ),
                    after = {
                        mAddButton?.close(false)

                        Tutorial.markShown(settings, R.string.setting_tutorial_floating_main)
                    }
            )
        }
    }
}
