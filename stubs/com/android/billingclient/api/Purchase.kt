// Stand-in for Google Play Billing's purchase (not served here).
package com.android.billingclient.api

class Purchase(private val sku: String, private val purchaseToken: String) {
    internal var acknowledged = false

    // product id
    fun e(): String = sku

    // is acknowledged
    fun f(): Boolean = acknowledged

    // purchase state
    fun b(): Int = PurchaseState.PURCHASED

    // purchase token
    fun c(): String = purchaseToken

    /**
     * Only PURCHASED here; Play Billing also has PENDING and UNSPECIFIED_STATE.
     */
    object PurchaseState {
        const val PURCHASED = 1
    }

    class PurchasesResult(private val purchases: List<Purchase>?) {
        // purchases list
        fun a(): List<Purchase>? = purchases
    }
}
