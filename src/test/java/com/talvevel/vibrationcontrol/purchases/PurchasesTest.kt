/*
 * Robolectric tests of the in-app purchases. The first installs the integration's package with an
 * icon, then checks that GoodVibrationsBilling lists it and Premium, each with a name, description
 * and icon and unpaid. The second shows that opening WizardPurchases with no store behind it
 * clears a purchased flag and that a purchase attempt ends in an error toast. It then sets the
 * flag again, feeds the refund list directly and checks that clicking a row sends a refund email
 * with the typed reason.
 */
package com.talvevel.vibrationcontrol.purchases

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import com.afollestad.materialdialogs.DialogAction
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.view.*
import com.talvevel.vibrationcontrol.view.wizard.WizardPurchases
import com.talvevel.vibrationcontrol.view.wizard.sentEmail
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PurchasesTest {
    /**
     * The integration of Event.Type.WhatsApp; !! fails the test if that type has none.
     */
    private val whatsApp = Event.Type.WhatsApp.integration!!

    @Test
    fun everyPurchasableHasANameADescriptionAndAnIconAndIsUnpaidByDefault() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = whatsApp.packageName
            applicationInfo = ApplicationInfo().apply { packageName = whatsApp.packageName }
        })
        shadowOf(app.packageManager).setApplicationIcon(whatsApp.packageName, ColorDrawable())
        // Exactly two purchasables, in this order.
        assertEquals(listOf(whatsApp, AppIntegration.Premium), GoodVibrationsBilling.all)
        GoodVibrationsBilling.all.forEach {
            assertTrue(it.displayName(app).isNotBlank() && it.description(app).isNotBlank())
            assertNotNull(it.icon(app))
            // getOrElse(false) counts an unknown purchase state as unpaid.
            assertFalse(it.purchased(settings).getOrElse(false))
        }
        assertTrue(GoodVibrationsBilling.purchased(settings).isEmpty())
    }

    @Test
    fun theStoreAnswersUnpaidAndTheRefundPageListsWhatIsBought() {
        // Set before the page opens; 584 and 585 show the list empty and every flag false, so
        // opening the page replaced the stored flag with the store's unpaid answer.
        settings.setBoolean(R.string.setting_integrations_premium_purchased, true)
        val page = launch(WizardPurchases::class.java).get()
        val list = page.findViewById<RecyclerView>(R.id.pattern_list)
        assertEquals(0, list.adapter!!.itemCount)
        assertTrue(GoodVibrationsBilling.all.none { it.purchased(settings).get() })
        page.billing.purchase(whatsApp)
        // Lets the purchase answer and its toast run before they are checked.
        idle()
        assertEquals(str(R.string.in_app_purchase_error_other), ShadowToast.getTextOfLatestToast())
        assertFalse(whatsApp.purchased(settings).get())

        settings.setBoolean(R.string.setting_integrations_premium_purchased, true)
        // Fed straight from the settings flag, without the store.
        page.adapter.update(GoodVibrationsBilling.purchased(settings))
        // Lays the list out again so a row view exists for the new data.
        list.relayout()
        val premium = AppIntegration.Premium.displayName(app)
        assertEquals(listOf(premium, AppIntegration.Premium.description(app)), list.getChildAt(0).texts())
        list.getChildAt(0).performClick()
        idle()
        // The trailing space is typed on purpose: the expected email at 600 holds "Bought twice",
        // so the reason is trimmed.
        dialog!!.customView!!.views(EditText::class.java).single().setText("Bought twice ")
        dialog!!.click(DialogAction.POSITIVE)
        sentEmail(str(R.string.activity_wizard_refund_email_subject, premium), str(R.string.activity_wizard_refund_email_template, premium, "Bought twice"))
    }
}
