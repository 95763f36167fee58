// Stand-in for the mobile ads SDK entry point (not served here). No ad server is here: ads load on
// the main looper, and a test can set loadsFail to make every load fail.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic
    var loadsFail = false

    @JvmStatic
    fun initialize(context: Context) {}

    @JvmStatic
    fun setAppVolume(volume: Float) {}
}
