// Stand-in for the mobile ads SDK's interstitial ad (not served here): a load succeeds on the main
// looper unless MobileAds.loadsFail is set; showing it shows nothing and closes it at once.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

class InterstitialAd(context: Context) {
    private var loaded = false

    /**
     * Ignored; the SDK's loadAd throws while it is unset.
     */
    fun setAdUnitId(adUnitId: String) {}

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post { loaded = !MobileAds.loadsFail }
    }

    val isLoaded: Boolean
        get() = loaded

    fun show() {
        loaded = false
    }
}
