// Stand-in for the mobile ads SDK's banner view (not served here): a plain placeholder of the
// ad's size that says "Ad"; a load answers its listener on the main looper.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView

class AdView(context: Context) : TextView(context) {
    private var listener: AdListener? = null
    private var destroyed = false

    init {
        text = "Ad"
        gravity = Gravity.CENTER
        setBackgroundColor(Color.LTGRAY)
    }

    fun setAdSize(size: AdSize) {
        val density = resources.displayMetrics.density
        minWidth = (size.width * density).toInt()
        minHeight = (size.height * density).toInt()
    }

    /**
     * Ignored; the SDK's loadAd throws unless both the ad unit id and the ad size are set.
     */
    fun setAdUnitId(adUnitId: String) {}

    fun setAdListener(adListener: AdListener) {
        listener = adListener
    }

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            if (destroyed) return@post
            if (MobileAds.loadsFail) listener?.onAdFailedToLoad(LoadAdError()) else listener?.onAdLoaded()
        }
    }

    fun destroy() {
        destroyed = true
    }
}
