/*
 * Tracks which in-app products are purchased and sends purchase requests through the Checkout
 * billing library. The connect overloads start an ActivityCheckout and register callbacks.
 * update() loads the in-app inventory, writes each product's owned state into Settings through
 * updateSettings, and only then invokes the shared updateListeners. Purchase results arrive
 * through PurchaseRequestHandler, which updates Settings and notifies the same listeners. The
 * owning activity must forward onActivityResult and call disconnect when done.
 */
package com.talvevel.vibrationcontrol.purchases

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.PurchaseEvent
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.CrashLogging
import com.talvevel.vibrationcontrol.util.Toast
import com.talvevel.vibrationcontrol.util.UpdateListeners
import com.talvevel.vibrationcontrol.util.extensions.flatMapNull
import org.solovyev.android.checkout.ActivityCheckout
import org.solovyev.android.checkout.Billing
import org.solovyev.android.checkout.Checkout
import org.solovyev.android.checkout.Inventory
import org.solovyev.android.checkout.PlayStoreListener
import org.solovyev.android.checkout.ProductTypes
import org.solovyev.android.checkout.Purchase
import org.solovyev.android.checkout.RequestListener
import org.solovyev.android.checkout.ResponseCodes
import se.simbio.encryption.Encryption

class GoodVibrationsBilling(
        val activity: Activity,
        val settings: Settings)
{
    companion object {
        /**
         * Gathers each event type's integration via flatMapNull; types with no integration
         * contribute nothing.
         */
        val appIntegrations: List<AppIntegration> by lazy {
            Event.Type.values().toList().flatMapNull { it.integration }
        }

        /**
         * Premium is appended after the integrations, so it is always the last entry.
         */
        val all: List<Purchasable> by lazy {
            appIntegrations + AppIntegration.Premium
        }

        val productIds: List<String> by lazy {
            all.map { it.productId }
        }

        /**
         * Returns those purchasables whose own purchased settings key is true.
         */
        fun purchased(settings: Settings): List<Purchasable> {
            return all.filter { settings.getBoolean(it.purchased) } // TODO This filtering is stupid. Associated purchasable should be given and checked as a whole
        }
    }

    /**
     * Built on first use of connection; any Play Store change notification triggers a fresh
     * inventory load through update().
     */
    private val billing by lazy {
        Billing(activity, BillingConfig).withPlayStoreListener {
            update()
        }
    }

    private val connection: ActivityCheckout by lazy {
        Checkout.forActivity(activity, billing)
    }

    private val updateListeners = UpdateListeners()

    /**
     * Walks every known purchasable and stores whether the loaded product reports its productId as
     * purchased.
     */
    private val updateSettings: (Inventory.Product) -> Unit = { purchases ->
        all.forEach {
            it.update(settings, purchases.isPurchased(it.productId))
        }
    }

    /**
     * Starts the checkout without loading inventory; a callback only fires after a later update()
     * or purchase result.
     */
    fun connect(onUpdate: () -> Unit) {
        updateListeners.plus(onUpdate)
        connection.start()
    }

    fun disconnect() {
        connection.stop()
    }

    /**
     * Event types with an integration use the per-product path; others fall back to the plain
     * connect.
     */
    fun connect(type: Event.Type, onUpdate: () -> Unit) {
        type.integration?.let {
            connect(it, onUpdate)
        } ?:
        connect(onUpdate)
    }

    /**
     * purchased holds the stored state as a possibly empty value.
     */
    fun connect(purchasable: Purchasable, onUpdate: () -> Unit) {
        updateListeners.plus(onUpdate)

        val purchased = purchasable.purchased(settings)

        // The checkout starts when the state is unknown or false; a stored true skips it.
        if (!purchased.getOrElse(false)) {
            connection.start()
        }

        // A stored state, true or false, lets callers refresh at once without waiting for the
        // store.
        if (purchased.nonEmpty) {
            updateListeners()
        }

        // With no stored state, the inventory is loaded so Settings gets a value.
        if (purchased.isEmpty()) {
            update()
        }
    }

    /**
     * The callbacks run in argument order, so Settings is written before any listener reads it.
     */
    fun update() {
        connection.loadInAppPurchases(updateSettings, updateListeners)
    }

    /**
     * The PurchaseRequestHandler remembers which purchasable the flow is for.
     */
    fun purchase(purchasable: Purchasable) {
        connection.startPurchaseFlow(ProductTypes.IN_APP, purchasable.productId, null,
                PurchaseRequestHandler(purchasable))
    }

    /**
     * Must be called from the activity so the purchase flow can finish and reach
     * PurchaseRequestHandler.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = connection.onActivityResult(requestCode, resultCode, data)

    // Loads all in-app purchases and hands the in-app product to every given callback
    private fun Checkout.loadInAppPurchases(vararg f: (Inventory.Product) -> Unit) {
        try {
            val request = Inventory.Request.create()
            request.loadAllPurchases()
            request.loadSkus(ProductTypes.IN_APP, productIds)
            // Only the IN_APP product is passed to each callback.
            loadInventory(request, Inventory.Callback { p ->
                f.forEach { it(p.get(ProductTypes.IN_APP)) }
            })
        } catch (t: Throwable) {
            // Failures are logged rather than thrown, so no callback runs for that load.
            CrashLogging(settings, "load in app purchases", t)
        }
    }

    /**
     * Returns the same Billing so it can be chained right after construction.
     */
    private fun Billing.withPlayStoreListener(f: () -> Unit): Billing {
        addPlayStoreListener(PlayStoreListener { f() })
        return this
    }

    private object BillingConfig : Billing.DefaultConfiguration() {
        private val encryption = Encryption.getDefault(
                "ENCRYPTION_KEY_PLACEHOLDER",
                "ENCRYPTION_SALT_PLACEHOLDER",
                ByteArray(16)
        )
        private val encryptedKey =
            "yeAMtUI866f6LKKOUlMCiTQl698brMAguu4LdbHgnICgWCb7I5o+7sllH/a+OVDYx1Us7WnV9jnq\n" +
            "jotFpylEtoMPfR3RhOjsCJE8WDuh5IcfQH073o6LuAtisPviObPlAMHVJgf7x1uUsBtfOY/5f0bH\n" +
            "IOaPz2w26XJp/4OMKFO2Fjf51+4+k+3qHhqG49+5RP5EK+0wDXnaqa9r3GSVoXeWlUHZEFHUhXaS\n" +
            "vtYE2848dXIE5xhNySJx5CX0gRmgspLhDX/sAw6u7Oby7am4zi2+Vfl8WhA06lYySLdOak/q7gTK\n" +
            "J8Q5R5srWvKB4MR2u5iX1HeISmRIVKaOI3mFAsE2QmUW83V0WL/qXe4dX0WslQO4BIW6ltL6suTn\n" +
            "B9rBfFBnzE/pogy1rKhaR9Oc2RhfTj2f0JVrlx9SP2dVFsdQthde176c+Tgr/mlgBqD9znZ635Yw\n" +
            "CwwgXeipGwicNBddGvkUdk7XrHEV3Es654YZilpqKBOoULiHwH0Aqd02tOdfoSmq0DdBPNfS/FLU\n" +
            "eg=="

        /**
         * The library receives the key as decrypted at call time from encryptedKey.
         */
        override fun getPublicKey(): String {
            return encryption.decrypt(encryptedKey)
        }
    }

    private inner class PurchaseRequestHandler(val purchasable: Purchasable) : RequestListener<Purchase> {
        override fun onSuccess(result: Purchase) {
            logAndToast(R.string.in_app_purchase_success)
            // Stores true only when the returned purchase state is PURCHASED.
            purchasable.update(
                    settings,
                    result.state == Purchase.State.PURCHASED)

            Answers.getInstance().logPurchase(PurchaseEvent().putItemId(purchasable.productId).putSuccess(true))

            updateListeners()
        }

        override fun onError(response: Int, e: Exception) {
            // Only ITEM_ALREADY_OWNED changes stored state; the other codes just inform the user.
            when(response) {
                ResponseCodes.USER_CANCELED -> {
                    logAndToast(R.string.in_app_purchase_error_1_cancelled)
                }
                // Treated as owned: Settings is set to true and listeners refresh.
                ResponseCodes.ITEM_ALREADY_OWNED -> {
                    logAndToast(R.string.in_app_purchase_error_7_already_owned)
                    purchasable.update(settings, true)
                    updateListeners()
                }
                ResponseCodes.ACCOUNT_ERROR -> {
                    logAndToast(R.string.in_app_purchase_error_2_connection_failed)
                }
                ResponseCodes.OK -> {
                    logAndToast(R.string.in_app_purchase_error_0_ok)
                }
                else -> {
                    // Unexpected codes are also sent to crash logging with the exception.
                    logAndToast(R.string.in_app_purchase_error_other)
                    CrashLogging(settings, "Purchase failed with code $response", e)
                }
            }
        }

        /**
         * Shows the resolved string to the user and writes it as a warning log.
         */
        private fun logAndToast(logStringRes: Int, vararg formatArgs: Any) {
            val logMsg = activity.getString(logStringRes, *formatArgs)
            Toast.show(activity, logMsg)
            Log.w(javaClass.simpleName, logMsg)
        }
    }
}
