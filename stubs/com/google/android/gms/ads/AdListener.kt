// Stand-in for the mobile ads SDK's banner listener (not served here). The stand-in banner calls
// onAdLoaded() when it loaded and onAdFailedToLoad when it failed; it is never opened, clicked or closed,
// so the other callbacks are not called.
package com.google.android.gms.ads

open class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(error: LoadAdError) {}

    open fun h() {}

    open fun D() {}

    open fun o() {}

    open fun z() {}
}
