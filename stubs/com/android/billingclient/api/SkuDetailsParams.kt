// Stand-in for Google Play Billing's product details query (not served here).
package com.android.billingclient.api

class SkuDetailsParams private constructor(val skusList: List<String>) {

    class Builder {
        private var skusList: List<String> = emptyList()

        fun setSkusList(skus: List<String>): Builder = apply { skusList = skus }

        /**
         * Ignored; Play Billing queries only this type's products.
         */
        fun setType(skuType: String): Builder = this

        fun build(): SkuDetailsParams = SkuDetailsParams(skusList)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
