/*
 * Defines the common event contract: each event has a Type, an optional title and optional Test
 * data that marks it as simulated. Comparison puts test events first and otherwise orders events
 * by Type declaration order. Type links each kind of event to colors, an icon and an optional app
 * integration, and maps package names back to a kind.
 */
package com.talvevel.vibrationcontrol.event

import android.content.Context
import android.graphics.drawable.Drawable

import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.google_material_typeface_library.GoogleMaterial.Icon.gmd_android
import com.mikepenz.google_material_typeface_library.GoogleMaterial.Icon.gmd_message
import com.mikepenz.google_material_typeface_library.GoogleMaterial.Icon.gmd_phone
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.purchases.AppIntegration
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil

import java.io.Serializable

interface Event : Serializable, Comparable<Event> {

    val type: Type
    val title: String?
    val test: Test?

    fun isInCall() = Option(test?.inCall)
    fun isScreenOn() = Option(test?.screenOn)
    fun isTest() = test != null

    // Test events are always sorted before regular events
    override fun compareTo(other: Event): Int = when {
        // Differing test status alone decides the order. Otherwise enum comparison uses
        // declaration order, so PhoneStoppedRinging sorts before PhoneRinging, App and WhatsApp.
        this.isTest() != other.isTest() -> when {
            this.isTest() -> -1000
            other.isTest() -> 1000
            else -> 0
        }
        else -> this.type.compareTo(other.type)
    }

    data class Test(val screenOn: Boolean, val inCall: Boolean) : Serializable

    /**
     * notificationBased defaults to whether an integration exists, so WhatsApp counts as
     * notification-based and the phone types do not; App sets it explicitly.
     */
    enum class Type(
        val color: Int,
        val colorLight: Int,
        val icon: GoogleMaterial.Icon,
        val integration: AppIntegration? = null,
        val notificationBased: Boolean = integration != null,
        val minimumCooldownSeconds: Int? = null
    ) {
        PhoneStoppedRinging(R.color.gv_phone, R.color.gv_phoneLight, gmd_phone),
        PhoneRinging(R.color.gv_phone, R.color.gv_phoneLight, gmd_phone),
        App(R.color.gv_app, R.color.gv_appLight, gmd_android,
            notificationBased = true,
            minimumCooldownSeconds = 2
        ),
        WhatsApp(R.color.gv_whatsapp, R.color.gv_whatsappLight, gmd_message,
            integration = AppIntegration(
                "com.whatsapp",
                R.string.in_app_purchase_integration_whatsapp_title,
                R.string.in_app_purchase_integration_whatsapp_description,
                purchased = R.string.setting_whatsapp_integration_purchased
            )
        );

        /**
         * Falls back to the Material icon tinted with colorLight when there is no integration or
         * its icon is null.
         */
        fun getIcon(context: Context): Drawable = integration?.icon(context)
            ?: MaterialIconUtil.colorRes(icon, colorLight, context)

        fun oneOf(vararg values: Type) = values.contains(this)
        fun oneOf(values: Set<Type>) = values.contains(this)


        companion object {
            // Returns the first type whose integration package matches, so "com.whatsapp" gives
            // WhatsApp and any other name gives App.
            fun byPackageName(packageName: String) = values().find { it.integration?.packageName == packageName } ?: App
        }
    }
}
