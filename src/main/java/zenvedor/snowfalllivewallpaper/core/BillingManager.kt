/*
 * Sells a single in-app product through the Play Billing client and mirrors the outcome in the
 * persisted purchaseState and in three callbacks supplied by the caller. Construction first
 * replays the stored state to the callbacks, then connects. A successful connection queries the
 * product details and checks existing purchases. Received details set levelThree and publish the
 * price, while any failure sets levelOne and calls billingNotAvailable. A new purchase arrives in
 * onPurchasesUpdated and is acknowledged; onAcknowledgePurchaseResponse then stores levelTwo and
 * calls setPremium.
 */
package zenvedor.snowfalllivewallpaper.core

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import zenvedor.snowfalllivewallpaper.dialogs.BillingDisconnectedDialog
import zenvedor.snowfalllivewallpaper.dialogs.ThankYouDialog

/**
 * Serves as both the purchase-update listener and the acknowledge listener for its own billing
 * client.
 */
class BillingManager(
    private val activity: Activity,
    private val setPremium: () -> Unit,
    private val billingNotAvailable: () -> Unit,
    private val setPrice: (String) -> Unit
) : PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    /**
     * The one product this class queries, matches purchases against, and sells.
     */
    private val productId = "remove_ads"
    private val productIds = listOf(productId)

    private val settings = PrefsStore.get(activity.applicationContext)
    private lateinit var billingClient: BillingClient
    /**
     * Set from a successful details query; launchPurchaseFlow does nothing until then.
     */
    private lateinit var skuDetails: SkuDetails

    /**
     * The callbacks reflect the cached state at once, before any billing answer; a stored value
     * matching none of the three levels triggers no callback.
     */
    init {
        when {
            settings.purchaseState.get() == settings.levelTwo -> {
                setPremium()
            }

            settings.purchaseState.get() == settings.levelOne -> {
                billingNotAvailable()
            }

            settings.purchaseState.get() == settings.levelThree -> {
                setPrice(settings.price.get())
            }
        }
        // Runs last, so its results can override what the block above reported.
        connectBilling()
    }

    private fun querySkuDetails() {
        // A false b() result, a non-OK response and an empty list are all handled the same way:
        // show BillingDisconnectedDialog if the state was levelTwo, then store levelOne and call
        // billingNotAvailable.
        if (billingClient.b()) {
            val params = SkuDetailsParams.newBuilder().apply {
                setSkusList(productIds)
                setType("inapp")
            }.build()

            billingClient.querySkuDetailsAsync(params, object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(billingResult: BillingResult, skuList: List<SkuDetails>?) {
                    if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
                        if (!skuList.isNullOrEmpty()) {
                            // Only the first returned entry is kept.
                            skuDetails = skuList[0]
                            val details = skuDetails
                            // A successful query never downgrades a stored levelTwo to levelThree.
                            if (settings.purchaseState.get() != settings.levelTwo) {
                                settings.purchaseState.set(settings.levelThree)
                                settings.price.set(details.price)
                                setPrice(details.price)
                            }
                        } else {
                            if (settings.purchaseState.get() == settings.levelTwo) {
                                BillingDisconnectedDialog().show(activity)
                            }
                            settings.purchaseState.set(settings.levelOne)
                            billingNotAvailable()
                        }
                    } else {
                        if (settings.purchaseState.get() == settings.levelTwo) {
                            BillingDisconnectedDialog().show(activity)
                        }
                        settings.purchaseState.set(settings.levelOne)
                        billingNotAvailable()
                    }
                }
            })
        } else {
            if (settings.purchaseState.get() == settings.levelTwo) {
                BillingDisconnectedDialog().show(activity)
            }
            settings.purchaseState.set(settings.levelOne)
            billingNotAvailable()
        }
    }

    private fun connectBilling() {
        // The client is built on the application context with this object as its purchase
        // listener.
        billingClient = BillingClient
            .newBuilder(activity.applicationContext)
            .b()
            .setListener(this)
            .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
                    // Existing purchases are checked in the same setup callback; a matching
                    // purchase whose f() is true stores levelTwo and calls setPremium.
                    querySkuDetails()
                    val result = billingClient.queryPurchases("inapp")
                    val purchase =
                        result.a()?.firstOrNull { it.e() == productId }
                    if (purchase != null && purchase.f()) {
                        settings.purchaseState.set(settings.levelTwo)
                        setPremium()
                    }
                } else {
                    if (settings.purchaseState.get() == settings.levelTwo) {
                        BillingDisconnectedDialog().show(activity)
                    }
                    settings.purchaseState.set(settings.levelOne)
                    billingNotAvailable()
                }
            }

            // Empty body, so a disconnect changes no stored state.
            override fun onBillingServiceDisconnected() {}
        })
    }

    /**
     * Response codes not listed below, such as USER_CANCELED, have no effect.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when (billingResult.b()) {
            // An already owned item is treated as purchased.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                settings.purchaseState.set(settings.levelTwo)
                setPremium()
            }
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                if (settings.purchaseState.get() == settings.levelTwo) {
                    BillingDisconnectedDialog().show(activity)
                }
                settings.purchaseState.set(settings.levelOne)
                billingNotAvailable()
            }
            BillingClient.BillingResponseCode.OK -> {
                // An OK result with no list or no matching product is ignored.
                if (purchases == null) return
                val purchase =
                    purchases.firstOrNull { it.e() == productId } ?: return
                // Only a PURCHASED purchase whose f() is false is acknowledged; premium is granted
                // later in onAcknowledgePurchaseResponse, not here.
                if (purchase.b() == Purchase.PurchaseState.PURCHASED && !purchase.f()) {
                    val ack = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.c())
                        .build()
                    billingClient.acknowledgePurchase(ack, this)
                }
            }
        }
    }

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        // Only an OK acknowledgement shows the thank-you dialog and grants premium; any other
        // result changes nothing.
        if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
            ThankYouDialog(activity).show()
            settings.purchaseState.set(settings.levelTwo)
            setPremium()
        }
    }

    /**
     * Does nothing until querySkuDetails has stored product details.
     */
    fun launchPurchaseFlow() {
        if (this::skuDetails.isInitialized) {
            val params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()
            billingClient.launchBillingFlow(activity, params)
        }
    }
}
