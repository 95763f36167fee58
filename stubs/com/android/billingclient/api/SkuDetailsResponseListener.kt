// Stand-in for Google Play Billing's product details listener (not served here).
package com.android.billingclient.api

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}
