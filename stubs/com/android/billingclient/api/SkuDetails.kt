// Stand-in for Google Play Billing's product details (not served here).
package com.android.billingclient.api

class SkuDetails(val sku: String, val price: String)
