/*
 * Describes a paid integration with another installed app as a Purchasable, plus a Premium product
 * whose flag backs every integration. Each integration shows the other app's icon and keeps its
 * own purchased flag. Its purchased check asks Option.orElse for Premium's stored flag as the
 * alternative to its own, so a Premium purchase can unlock an integration without a separate flag.
 */
package com.talvevel.vibrationcontrol.purchases

import android.content.Context
import android.graphics.drawable.Drawable
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.util.icons.AppIcon
import com.talvevel.vibrationcontrol.view.wizard.WizardActivity

data class AppIntegration(
        val packageName: String,
        override val displayName: Int,
        override val description: Int,
        override val productId: String = "integration." + packageName,
        override val purchased: Int
) : Purchasable {

    override fun icon(context: Context): Drawable? = AppIcon(context.packageManager, packageName)

    override fun purchased(settings: Settings): Option<Boolean> =
            super.purchased(settings).orElse(Premium.purchased(settings))

    override fun update(settings: Settings, isPurchased: Boolean) = super.update(settings, isPurchased)

    object Premium : Purchasable {

        override val productId: String = "premium"

        // This is the settings key resource for Premium's flag, which each AppIntegration also
        // reads as its fallback.
        override val purchased = R.string.setting_integrations_premium_purchased

        override val displayName = R.string.in_app_purchase_premium_title

        override val description = R.string.in_app_purchase_premium_description

        override fun icon(context: Context) = WizardActivity.MaterialIcon(
                GoogleMaterial.Icon.gmd_shop_two,
                R.color.gv_blue)(context)

    }

}
