/*
 * Shows the user's purchases as a list, and tapping a row opens a dialog that collects a refund
 * reason for that item. On the first use of each lazy property, the settings, the billing client
 * and the list adapter are built from this activity. onCreate sets up the layout and toolbar,
 * prepares the adapter, then connects billing. The list is filled from
 * GoodVibrationsBilling.purchased(settings) only once the connection callback runs. The adapter's
 * refresh callback calls billing.update(), and onDestroy disconnects billing.
 */
package com.talvevel.vibrationcontrol.view.wizard

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.EditText

import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.purchases.GoodVibrationsBilling
import com.talvevel.vibrationcontrol.purchases.Purchasable
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.ContactMeUtil
import com.talvevel.vibrationcontrol.util.extensions.invoke
import com.talvevel.vibrationcontrol.util.extensions.activity.setupToolbar
import com.talvevel.vibrationcontrol.util.extensions.dialog.setPositive

class WizardPurchases : AppCompatActivity() {
    companion object : GoTo(WizardPurchases::class) {
        // Asks the user for a refund reason and sends the request by e-mail
        fun refundDialog(settings: Settings, purchasable: Purchasable): Unit {
            // The dialog shows this field as its custom view, and its text is read only when Send
            // is pressed; it is trimmed, and an empty reason is still sent.
            val edit = EditText(settings.context)

            val context = settings.context
            val purchasableName = purchasable.displayName(context)

            MaterialStyledDialog.Builder(context)
                    .setTitle(R.string.activity_wizard_refund_title)
                    .setDescription(context.getString(R.string.activity_wizard_refund_explanation, purchasableName))
                    .setPositive(R.string.activity_wizard_send,
                            { ContactMeUtil.contactMe(settings, R.string.activity_wizard_refund_email_subject, R.string.activity_wizard_refund_email_template, purchasableName, edit.text.toString().trim()) })
                    .setNegativeText(android.R.string.cancel)
                    .setHeaderColor(R.color.gv_blue)
                    .setIcon(GoogleMaterial.Icon.gmd_add_circle_outline(context))
                    .withDialogAnimation(true)
                    .withIconAnimation(false)
                    .setCustomView(edit)
                    .show()
        }
    }

    val settings by lazy { Settings(this) }
    val billing by lazy { GoodVibrationsBilling(this, settings) }
    /**
     * The second argument runs billing.update() as the list's refresh action; each row's click
     * opens the refund dialog for that row's item.
     */
    val adapter by lazy { GenericRowList<Purchasable>(this, { billing.update() }) { row, purchasable ->
        row.title(purchasable.displayName)
           .description(purchasable.description)
           .icon(purchasable.icon(this))
           .view.setOnClickListener { refundDialog(settings, purchasable) }
    } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generic_list)
        setupToolbar()

        // This call comes before billing.connect, whose callback is what fills the adapter.
        adapter.onCreate()

        billing.connect {
            adapter.update(GoodVibrationsBilling.purchased(settings))
        }
    }

    override fun onResume() {
        super.onResume()
        adapter.onResume()
    }

    override fun onDestroy() {
        // Billing is disconnected before super.onDestroy, while the activity is still intact.
        billing.disconnect()
        super.onDestroy()
    }
}
