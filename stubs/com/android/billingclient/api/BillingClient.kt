// Stand-in for Google Play Billing's client (not served here). No billing service is here, so it
// answers unpaid: the product "remove_ads" has a price, no purchase is owned, and a purchase flow
// ends without one. Only a test's call to grantPurchase gives one; after it the flow and the
// queries report it purchased and not acknowledged until acknowledgePurchase. Answers come on the
// main looper.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    private val handler = Handler(Looper.getMainLooper())
    private var ready = false

    object BillingResponseCode {
        const val FEATURE_NOT_SUPPORTED = -2
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_ALREADY_OWNED = 7
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null

        // enable pending purchases
        fun b(): Builder = this

        fun setListener(purchasesUpdatedListener: PurchasesUpdatedListener): Builder =
            apply { listener = purchasesUpdatedListener }

        fun build(): BillingClient = BillingClient(listener!!)
    }

    // is ready
    fun b(): Boolean = ready

    /**
     * This always connects, answering OK on the next main-looper turn; Play Billing may answer
     * BILLING_UNAVAILABLE and later call onBillingServiceDisconnected.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        handler.post {
            ready = true
            stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    /**
     * This call and the others answer alike whether or not startConnection has run; Play Billing
     * answers SERVICE_DISCONNECTED until it is connected.
     */
    fun querySkuDetailsAsync(params: SkuDetailsParams, detailsListener: SkuDetailsResponseListener) {
        val details = params.skusList.mapNotNull { sku -> prices[sku]?.let { SkuDetails(sku, it) } }
        handler.post { detailsListener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), details) }
    }

    fun queryPurchases(skuType: String): Purchase.PurchasesResult =
        Purchase.PurchasesResult(ArrayList(owned))

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val purchase = owned.firstOrNull { it.e() == params.skuDetails?.sku }
        handler.post {
            when {
                purchase == null -> listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
                purchase.f() -> listener.onPurchasesUpdated(BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null)
                else -> listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase))
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, ackListener: AcknowledgePurchaseResponseListener) {
        owned.firstOrNull { it.c() == params.purchaseToken }?.acknowledged = true
        handler.post { ackListener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK)) }
    }

    companion object {
        private val prices = mapOf("remove_ads" to "$1.99")
        private val owned = ArrayList<Purchase>()

        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder()

        // Only a test calls this: the user has bought the product.
        @JvmStatic
        fun grantPurchase(sku: String) {
            owned.add(Purchase(sku, "token-$sku"))
        }
    }
}
