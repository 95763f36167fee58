// Stand-in for Google Play Billing's purchase flow request (not served here).
package com.android.billingclient.api

class BillingFlowParams private constructor(val skuDetails: SkuDetails?) {

    class Builder {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(details: SkuDetails): Builder = apply { skuDetails = details }

        fun build(): BillingFlowParams = BillingFlowParams(skuDetails)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
