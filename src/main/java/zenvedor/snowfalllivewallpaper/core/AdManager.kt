/*
 * Runs AdMob banner, interstitial and rewarded ads through one shared instance built by
 * SingletonHolder from a Context. Every public entry point first compares the stored purchase
 * state with settings.levelTwo and does nothing when they match. The banner path has two steps:
 * showBanner builds and loads a fresh AdView and reports through a callback, then attachBanner
 * sizes the activity's ad container and moves the view into it. Interstitials are paced by the
 * persisted openedPicTimes counter in countAndShowInterstitial. Rewarded ads are loaded ahead with
 * loadRewardVideo and polled with isRewardReady, and consent is re-read to choose between
 * personalised and non-personalised requests.
 */
package zenvedor.snowfalllivewallpaper.core

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.media.AudioManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatTextView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.firebase.crashlytics.FirebaseCrashlytics
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.ViewIds

/**
 * Wraps the given Context so that system services and string resources come from it; the private
 * constructor leaves the companion as the only way to create an instance.
 */
class AdManager private constructor(context: Context) : ContextWrapper(context) {

    private val settings: PrefsStore = PrefsStore.get(this)
    /**
     * Assigned only in initAds, so showInterstitial needs initAds to have run without throwing;
     * countAndShowInterstitial checks isInitialized before using it.
     */
    lateinit var interstitialAd: InterstitialAd
    /**
     * Replaced by a new instance each time loadRewardVideo starts a load; readers guard it with
     * isInitialized.
     */
    lateinit var rewardedAd: RewardedAd

    /**
     * Cached consent choice, refreshed in initAds and showBanner and read when building
     * interstitial and rewarded requests.
     */
    private var personalizedAds = false
    /**
     * True from the start of a rewarded load until a load callback clears it through
     * setRewardLoading, which keeps loads from overlapping.
     */
    private var rewardVideoLoading = false
    /**
     * Stays false if initAds was skipped or threw, which makes loadRewardVideo run initAds again.
     */
    private var interstitialCreated = false
    var bannerView: AdView? = null
        private set
    /**
     * Banner width in dp from the last showBanner; while it is zero, attachBanner attaches
     * nothing.
     */
    private var bannerWidth = 0
    private val adFrequency = 3
    private var sdkReady = false

    /**
     * When true, test ad unit IDs and test strings replace the production resources.
     */
    private var testMode = false

    companion object : SingletonHolder<AdManager, Context>(::AdManager) {
        val impl get() = this
    }

    /**
     * SDK setup happens at construction unless the stored purchase state is levelTwo.
     */
    init {
        if (settings.purchaseState.get() != settings.levelTwo)
            initAds()
    }

    //----------------------------------------------
    fun isSdkReady(): Boolean {
        return sdkReady
    }

    //----------------------------------------------
    fun isRewardLoading(): Boolean {
        return rewardVideoLoading
    }

    //----------------------------------------------
    private fun adjustVolume() { // Ad volume follows the ringer mode
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        when(audioManager.ringerMode){
            AudioManager.RINGER_MODE_SILENT -> MobileAds.setAppVolume(0.1f)
            AudioManager.RINGER_MODE_VIBRATE -> MobileAds.setAppVolume(0.1f)
            AudioManager.RINGER_MODE_NORMAL -> MobileAds.setAppVolume(0.3f)
        }
    }

    //----------------------------------------------
    private fun dpToPx(dp: Float): Int {
        val density = Resources.getSystem().displayMetrics.density
        return (dp * density).toInt()
    }

    //----------------------------------------------
    private fun initAds() {
        try {
            // sdkReady is set before the work and cleared in the catch, so a failing initialize or
            // interstitial setup leaves both flags false.
            sdkReady = true
            // Unknown consent is treated the same as explicit personalised consent.
            personalizedAds = settings.adsConsent.get() == settings.consentPersonalized
                    || settings.adsConsent.get() == settings.consentUnknown

            MobileAds.initialize(this)
            adjustVolume()
            interstitialAd = InterstitialAd(applicationContext)
            interstitialAd.setAdUnitId(
                if (testMode)
                    "ca-app-pub-3940256099942544/1033173712"
                else
                    getString(R.string.ADMOB_INTERSTITIAL)
            )
            interstitialCreated = true
        } catch (ex: Exception) {
            sdkReady = false
            interstitialCreated = false
            FirebaseCrashlytics.getInstance().recordException(ex)
            ex.printStackTrace()
        }
    }

    //----------------------------------------------
    fun destroyBanner() {
        bannerView?.let { adView ->
            adView.parent?.let { (it as ViewGroup).removeView(adView) }
            adView.destroy()
        }
        bannerView = null
    }

    //----------------------------------------------
    fun showBanner(activity: Activity, onResult: (Boolean) -> Unit) {
        if (settings.purchaseState.get() == settings.levelTwo) return

        personalizedAds = settings.adsConsent.get() == settings.consentPersonalized
                || settings.adsConsent.get() == settings.consentUnknown
        destroyBanner()
        AdView(activity).also { view ->
            bannerView = view
            // Width comes from the height, then is capped by the width. With screenHeightDp 800:
            // 800*0.46*0.97 truncates to 356, and 356*1.2 gives 427. With screenWidthDp 400 the
            // cap is 388, so bannerWidth is 388 (it is never below 300) and the height is
            // 388*0.835 = 323.
            val widthFromHeight = (((activity.resources.configuration.screenHeightDp * 0.46f) * 0.97f).toInt() * 1.2f).toInt()
            bannerWidth = Math.max(Math.min(widthFromHeight, (activity.resources.configuration.screenWidthDp * 0.97f).toInt()), 300)
            view.setAdSize(AdSize(bannerWidth, (bannerWidth * 0.835f).toInt()))
            view.setAdUnitId(
                activity.getString(
                    if (testMode) R.string.ADMOB_TEST_RECT
                    else R.string.ADMOB_BEGIN_RECT
                )
            )
            view.id = View.generateViewId()
        }
        var adReq: AdRequest
        // Without personalised consent, the "npa"="1" network extra asks AdMob for
        // non-personalised ads.
        if (personalizedAds) {
            adReq = AdRequest.Builder().build()
        } else {
            val extras = Bundle()
            extras.putString("npa", "1")
            adReq = AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                .build()
        }
        // loadAd and the listener are both set inside the same UI-thread block.
        activity.runOnUiThread {
            bannerView!!.loadAd(adReq)
            // Counts calls to z() for this banner. On the second call, if the activity has
            // ViewIds.scrollView, that scroll view is emptied and the banner destroyed.
            var failureCount = 0
            bannerView!!.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    onResult(true)
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    onResult(false)
                }

                override fun h() {}
                override fun D() {}
                override fun o() {}

                override fun z() {
                    failureCount++
                    if (failureCount >= 2 && activity.findViewById<ScrollView>(ViewIds.scrollView) != null) {
                        activity.runOnUiThread {
                            activity.findViewById<ScrollView>(ViewIds.scrollView).removeAllViews()
                            bannerView!!.destroy()
                        }
                    }
                }
            })
        }
    }

    //----------------------------------------------
    fun showInterstitial() {
        if (settings.purchaseState.get() == settings.levelTwo) return
        // A loaded ad is shown and the counter is set to 2. Otherwise a load is only started, so
        // an ad can appear only on a later call.
        if (interstitialAd.isLoaded) {
            interstitialAd.show()
            settings.openedPicTimes.set(2)
        } else {
            adjustVolume()
            val adReqBuilder: AdRequest.Builder
            if (personalizedAds) {
                adReqBuilder = AdRequest.Builder()
            } else {
                val extras = Bundle()
                extras.putString("npa", "1")
                adReqBuilder = AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }
            interstitialAd.loadAd(adReqBuilder.build())
        }
    }

    //----------------------------------------------
    fun loadRewardVideo() {
        if (settings.purchaseState.get() == settings.levelTwo) return
        // Only one rewarded load runs at a time; a call made during a load just logs, and only
        // when settings.adClicked is true.
        if (!rewardVideoLoading) {
            // Reruns SDK setup when it was skipped at construction or threw.
            if (!interstitialCreated) initAds()
            // An ad that is already loaded is kept rather than replaced.
            if (::rewardedAd.isInitialized && rewardedAd.isLoaded) {
                if (settings.adClicked) println("VideoAd Already Loaded")
                return
            }
            adjustVolume()
            val adId = if (testMode)
                "ca-app-pub-3940256099942544/5224354917"
            else
                getString(R.string.ADMOB_REWARD_VIDEO)
            // Each load creates a new RewardedAd and replaces the earlier reference.
            rewardedAd = RewardedAd(applicationContext, adId)
            rewardVideoLoading = true
            var adReq: AdRequest
            if (personalizedAds) {
                adReq = AdRequest.Builder().build()
            } else {
                val extras = Bundle()
                extras.putString("npa", "1")
                adReq = AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                    .build()
            }
            // Success and failure both clear the loading flag, so after a failed load another call
            // can retry.
            rewardedAd.loadAd(adReq, object : RewardedAdLoadCallback() {
                override fun onRewardedAdLoaded() {
                    super.onRewardedAdLoaded()
                    setRewardLoading(false)
                }

                override fun onRewardedAdFailedToLoad(error: LoadAdError) {
                    super.onRewardedAdFailedToLoad(error)
                    setRewardLoading(false)
                }
            })
        } else {
            if (settings.adClicked) println("VideoAd is Loading")
        }
    }

    //----------------------------------------------
    fun setRewardLoading(loading: Boolean) {
        rewardVideoLoading = loading
    }

    //----------------------------------------------
    fun attachBanner(activity: Activity) {
        // Needs showBanner to have created bannerView first; the activity must also still be
        // alive.
        if (settings.purchaseState.get() == settings.levelTwo || activity.isDestroyed || activity.isFinishing || bannerView == null) return
        activity.runOnUiThread {
            // A layout without the ad container gets no banner.
            if (activity.findViewById<LinearLayout>(ViewIds.adContainer) == null) return@runOnUiThread
            if (bannerWidth == 0) return@runOnUiThread
            try {
                val params = activity.findViewById<LinearLayout>(ViewIds.adContainer).layoutParams
                // The container width is set in pixels from the dp banner width so that it matches
                // the AdSize.
                params.width = dpToPx(bannerWidth.toFloat())
                activity.findViewById<LinearLayout>(ViewIds.adContainer).layoutParams = params
                // The banner is removed from any earlier parent first, because addView throws for
                // a View that already has a parent.
                bannerView?.let { view ->
                    view.parent?.let { (it as ViewGroup).removeView(view) }
                }
                activity.findViewById<LinearLayout>(ViewIds.adContainer).addView(bannerView)
                // adDiciture becomes visible only after the banner has been added.
                activity.findViewById<AppCompatTextView>(ViewIds.adDiciture).visibility = View.VISIBLE
            } catch (ex: Exception) {
                ex.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(ex)
            }
        }
    }

    //----------------------------------------------
    fun countAndShowInterstitial() {
        // Returns early when initAds never assigned the interstitial.
        if (!::interstitialAd.isInitialized ||
            settings.purchaseState.get() == settings.levelTwo
        ) return
        // With adFrequency 3, counts 0, 3, 6 go through showInterstitial, and counts 1, 4, 7 show
        // only an ad that is already loaded, otherwise setting the counter to 2. Other counts only
        // advance. Example: count 1 with nothing loaded sets 2, the final increment makes it 3,
        // and the next call takes the showInterstitial branch.
        val count = settings.openedPicTimes.get()
        when {
            count == 0 -> showInterstitial()
            count > 0 && count % adFrequency == 0 -> showInterstitial()
            count == 1 -> if (interstitialAd.isLoaded) {
                interstitialAd.show()
            } else {
                settings.openedPicTimes.set(2)
            }
            count > 1 && (count - 1) % adFrequency == 0 -> {
                if (interstitialAd.isLoaded) {
                    interstitialAd.show()
                } else {
                    settings.openedPicTimes.set(2)
                }
            }
        }
        // Runs after every branch, including after showInterstitial set the counter to 2, so a
        // displayed ad at count 3 leaves the counter at 3.
        settings.openedPicTimes.set(
            settings.openedPicTimes.get() + 1
        )
    }

    //----------------------------------------------
    fun isRewardReady(): Boolean {
        // Always false under levelTwo, even if an ad is loaded.
        if (settings.purchaseState.get() == settings.levelTwo) return false
        return ::rewardedAd.isInitialized && rewardedAd.isLoaded
    }
}
