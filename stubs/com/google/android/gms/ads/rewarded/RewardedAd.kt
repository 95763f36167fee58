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

    val isLoaded: Boolean
        get() = loaded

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
