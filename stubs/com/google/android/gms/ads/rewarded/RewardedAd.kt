// Stand-in for the mobile ads SDK's rewarded ad (not served here): a load answers on the main
// looper, and succeeds unless MobileAds.loadsFail is set.
package com.google.android.gms.ads.rewarded

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds

class RewardedAd(context: Context, adUnitId: String) {
    private var loaded = false

    // callers read it both as isLoaded() and as isLoaded
    val isLoaded: Boolean
        @JvmName("isLoadedValue") get() = loaded

    fun isLoaded(): Boolean = loaded

    fun loadAd(request: AdRequest, callback: RewardedAdLoadCallback) {
        Handler(Looper.getMainLooper()).post {
            if (MobileAds.loadsFail) {
                callback.onRewardedAdFailedToLoad(LoadAdError())
            } else {
                loaded = true
                callback.onRewardedAdLoaded()
            }
        }
    }
}
