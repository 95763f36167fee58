// Stand-in for Google Play Billing's acknowledge listener (not served here).
package com.android.billingclient.api

interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
