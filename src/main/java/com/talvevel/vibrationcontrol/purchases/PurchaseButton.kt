/*
 * Keeps a group of views in step with whether one Purchasable is bought. Construction attaches a
 * click handler to the purchase button and to every not-purchased view, gives an ImageView
 * purchase button a shop icon, and runs update once. Clicks open a dialog whose purchase action
 * hands the item to the billing object. This class does not rerun update afterwards, so callers
 * must call update when the stored state changes.
 */
package com.talvevel.vibrationcontrol.purchases

import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.util.extensions.colorRes
import com.talvevel.vibrationcontrol.util.extensions.invoke
import com.talvevel.vibrationcontrol.util.extensions.dialog.setNeutral
import com.talvevel.vibrationcontrol.util.extensions.dialog.setPositive
import com.talvevel.vibrationcontrol.view.wizard.WizardActivity

class PurchaseButton<out Button : View?>(
        val purchaseButton: Button?,
        val billing: GoodVibrationsBilling,
        val purchasable: Purchasable,
        val displayWhenPurchased: Set<Button> = emptySet(),
        val displayWhenNotPurchased: Set<Button> = emptySet()
) {

    init {
        // Only the purchase button and the not-purchased views open the dialog. Views shown after
        // purchase get no listener, and null entries are dropped.
        setOf(
                displayWhenNotPurchased,
                setOf(purchaseButton)
        ).flatten().filterNotNull().forEach { button ->
            button.setOnClickListener {
                // purchaseDialog is read at click time, after construction ends, because that
                // property is declared below this block and is still unset while init runs.
                purchaseDialog(it)
            }
        }
        icon()
        update()
    }

    fun update() {
        // A state with no stored value counts as not purchased.
        if (purchasable.purchased(billing.settings).getOrElse(false)) {
            purchaseButton?.visibility = View.GONE
            displayWhenPurchased.filterNotNull().forEach {
                it.visibility = View.VISIBLE
            }
            displayWhenNotPurchased.filterNotNull().forEach {
                it.visibility = View.GONE
            }
        } else {
            purchaseButton?.visibility = View.VISIBLE
            displayWhenPurchased.filterNotNull().forEach {
                it.visibility = View.GONE
            }
            displayWhenNotPurchased.filterNotNull().forEach {
                it.visibility = View.VISIBLE
            }
        }
    }

    private fun icon() {
        // Buttons that are not an ImageView keep their own look.
        val imageView: ImageView? = purchaseButton as? ImageView
        imageView?.setImageDrawable(
                GoogleMaterial.Icon.gmd_shop.colorRes(R.color.gv_graySuperLight, billing.activity)
        )
    }

    val purchaseDialog: (View) -> Unit = {
        MaterialStyledDialog.Builder(billing.activity)
                .setTitle(R.string.dialog_purchase_integration_title)
                .setDescription(R.string.dialog_purchase_integration_description)
                .setPositive(R.string.dialog_purchase_integration_purchase_button) {
                    billing.purchase(purchasable)
                }
                .setNeutral(R.string.dialog_purchase_integration_help_button) {
                    // The help action opens the setup wizard instead of buying.
                    billing.activity.startActivity(Intent(billing.activity, WizardActivity::class.java))
                }
                .setNegativeText(android.R.string.cancel)
                .setHeaderColor(R.color.gv_app)
                .setIcon(GoogleMaterial.Icon.gmd_shop.invoke(billing.activity))
                .withDialogAnimation(true)
                .withIconAnimation(false)
                .show()
    }

}
