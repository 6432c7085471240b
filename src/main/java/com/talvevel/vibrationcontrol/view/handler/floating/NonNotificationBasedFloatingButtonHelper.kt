/*
 * Sets up a single add-contact floating button on top of the sub-handler layout that the base
 * constructor has already inflated. The button takes its normal, pressed and ripple colors from
 * the given resource ids. Tapping it starts the activity class given as editClass. The class also
 * builds a tutorial that points at the same button and records the tutorial setting as shown when
 * it finishes.
 */
package com.talvevel.vibrationcontrol.view.handler.floating

import android.app.Activity
import android.view.ViewGroup
import com.github.clans.fab.FloatingActionButton
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil
import com.talvevel.vibrationcontrol.util.tutorial.Tutorial
import android.content.Intent
import kotlin.reflect.KClass

abstract class NonNotificationBasedFloatingButtonHelper(
        activity: Activity,
        settings: Settings,
        viewGroup: ViewGroup,
        color: Int,
        colorLight: Int,
        colorSuperLight: Int,
        editClass: KClass<*>) : FloatingButtonHelper(activity, settings, viewGroup, R.layout.floating_add_contact_sub_handler) {

    val addContact: FloatingActionButton?

    override val tutorials: Iterable<Tutorial>?

    init {
        // The cast is nullable, so if the id is absent the button stays null and each safe call
        // below is skipped.
        addContact = activity.findViewById(R.id.add_sub_handler) as FloatingActionButton?
        addContact?.setImageDrawable(MaterialIconUtil.colorRes(GoogleMaterial.Icon.gmd_person_add, R.color.gv_graySuperLight, activity))
        addContact?.setColorNormalResId(color)
        addContact?.setColorPressedResId(colorLight)
        addContact?.setColorRippleResId(colorSuperLight)
        addContact?.setOnClickListener { v -> activity.startActivity(Intent(v.context, editClass.java)) }

        // The lambda looks the button up again by id when it runs rather than reusing addContact;
        // when the inner tutorial completes, Tutorial.markShown is called with the same setting
        // key.
        tutorials = Tutorial(settings, R.string.setting_tutorial_floating_sms_mms_call) {
            val target = activity.findViewById<FloatingActionButton>(R.id.add_sub_handler)

            Tutorial(Tutorial.Target(target,
                    R.string.tutorial_floating_sms_mms_call_contact_title,
                    R.string.tutorial_floating_sms_mms_call_contact_description)) {
                Tutorial.markShown(settings, R.string.setting_tutorial_floating_sms_mms_call)
            }
        }
    }
}
