// Stand-in for Google Play Billing's result (not served here).
package com.android.billingclient.api

class BillingResult(private val responseCode: Int) {
    // response code
    fun b(): Int = responseCode
}
