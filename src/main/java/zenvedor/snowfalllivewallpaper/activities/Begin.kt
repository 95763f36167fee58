/*
 * Picks the first screen to show and keeps the back-press behaviour. buildScreen runs a coroutine
 * that polls mState every 50 ms. A purchased app goes straight to the pics screen. Otherwise the
 * flow may pass through a server consent check and the consent screen, then shows a splash while a
 * banner loads, waiting at most 3 s, and ends on the main screen. The consent and banner callbacks
 * only move mState while it still holds the state they belong to, so an answer that arrives after
 * a timeout changes nothing. Child fragments send results under "requestKey" to open pics, rebuild
 * the flow or attach the banner.
 */
package zenvedor.snowfalllivewallpaper.activities

import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.core.AdManager
import zenvedor.snowfalllivewallpaper.core.PreviewBroadcastReceiver
import zenvedor.snowfalllivewallpaper.core.PreviewState
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.dialogs.HomeAdsDialog
import zenvedor.snowfalllivewallpaper.dialogs.RateAppDialog
import zenvedor.snowfalllivewallpaper.pics.ConsentFragment
import zenvedor.snowfalllivewallpaper.pics.MainFragment
import zenvedor.snowfalllivewallpaper.pics.PicsFragment
import zenvedor.snowfalllivewallpaper.pics.SplashFragment
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class Begin : AppCompatActivity(R.layout.activity_holder) {
    /**
     * Stays null until onCreate or buildScreen loads it; onBackPressed falls back to the plain
     * back action while it is null.
     */
    private var settings: PrefsStore? = null

    private var mReceiver: PreviewBroadcastReceiver? = null
    /**
     * An uptime deadline in milliseconds, shared by the two wait states; each state that starts a
     * wait sets it anew.
     */
    private var waitDeadline = 0L
    /**
     * Holds the current state-machine coroutine so that a rebuild can cancel it before starting
     * another.
     */
    private var screenJob: Job? = null

    private var stateCounter = 0
    /**
     * The states are numbered by post-increment in declaration order, so stInit is 0 and
     * stAppPurchased is 9; they only need to be distinct, because when compares them by equality.
     */
    private val stInit = stateCounter++
    private val stShowConsentScreen = stateCounter++
    private val stCheckConsentOnServer = stateCounter++
    private val stWaitConsentResponse = stateCounter++
    private val stWaitConsentServerCheck = stateCounter++
    private val stLoadAdOnMainScreen = stateCounter++
    private val stWaitForAd = stateCounter++
    private val stShowMainScreenWithAd = stateCounter++
    private val stShowMainScreenNoAd = stateCounter++
    private val stAppPurchased = stateCounter++

    private var mState = stInit

    /**
     * Below API 28 (P), the no-action-bar style is forced onto the theme, overriding attributes
     * the theme already set.
     */
    override fun getTheme(): Resources.Theme {
        val theme = super.getTheme()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            theme.applyStyle(R.style.AppTheme_WithNoActionBar, true)
        }
        return theme
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 1 coming back with RESULT_OK is passed to countAndShowInterstitial.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            AdManager.impl.get(applicationContext).countAndShowInterstitial()
        }
    }

    /**
     * The banner is destroyed first because the rebuild removes every fragment and restarts the ad
     * flow from stInit.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AdManager.impl.get(this).destroyBanner()
        buildScreen()
    }

    private fun buildScreen() {
        // we need to remove all owned fragments at first
        val allOwnedFragments = supportFragmentManager.fragments
        // The removal commit is asynchronous, but the replace transactions started later by the
        // loop are queued after it, so they run after the removals.
        if (allOwnedFragments.isNotEmpty()) {
            val transaction = supportFragmentManager.beginTransaction()
            for (fragment in allOwnedFragments) {
                transaction.remove(fragment)
            }
            transaction.commit()
        }

        // A loop still waiting from an earlier build stops, so only one acts on mState.
        screenJob?.cancel()
        // launchWhenCreated suspends the block while the lifecycle is below CREATED and cancels it
        // when the activity is destroyed.
        screenJob = lifecycleScope.launchWhenCreated {
            settings = PrefsStore.get(applicationContext)
            val consentHelper = ConsentHelper(this@Begin)

            // Every build starts from stInit, even when an earlier build had already reached a
            // final state.
            mState = stInit
            while (isActive) {
                when (mState) {
                    stInit -> {
                        mState = when {
                            // billingState equal to levelTwo marks a purchased app, which skips both
                            // consent and ads.
                            settings!!.billingState.get() == settings!!.levelTwo -> {
                                // app is already purchased, dont need banner ad
                                stAppPurchased
                            }
                            consentHelper.isConsentUnknown() -> {
                                // consent status is unknown, check it on a server
                                stCheckConsentOnServer
                            }
                            else -> {
                                // no need to ask for a consent
                                stLoadAdOnMainScreen
                            }
                        }
                    }
                    stCheckConsentOnServer -> {
                        // The server gets 3000 ms; for example, a deadline set at uptime 10000
                        // expires at 13000.
                        waitDeadline = SystemClock.uptimeMillis() + 3000
                        mState = stWaitConsentServerCheck
                        // The "splash" tag lets stLoadAdOnMainScreen keep this splash instead of
                        // replacing it.
                        replaceFragment(SplashFragment(), "splash")

                        // this will request a server; if the server does not answer in time,
                        // the wait state below shows the consent screen and a late answer is
                        // ignored
                        consentHelper.requestConsent(
                            {
                                // we have to show a dialog to find a consent status
                                if (mState == stWaitConsentServerCheck) mState = stShowConsentScreen
                            },
                            {
                                // there is no need to show a consent screen
                                if (mState == stWaitConsentServerCheck) mState = stLoadAdOnMainScreen
                            })
                    }
                    stWaitConsentServerCheck -> {
                        // With a deadline of 13000, the first poll after 13000 (about 13050) moves
                        // on to the consent screen, and a server answer that comes later finds
                        // mState changed and is dropped.
                        if (SystemClock.uptimeMillis() > waitDeadline) {
                            // if there is no responce from the server for too long,
                            // then it's a problem. Try to show it
                            mState = stShowConsentScreen
                        }
                    }
                    stShowConsentScreen -> {
                        // The consent fragment has no tag, so the later splash replace removes it.
                        replaceFragment(ConsentFragment())
                        mState = stWaitConsentResponse
                    }
                    stWaitConsentResponse -> {
                        // wait until the user answers on the consent screen
                        if (settings!!.adsConsent.get() != settings!!.consentUnknown) {
                            // Any stored value other than consentUnknown counts as an answer,
                            // whichever choice it is.
                            mState = stLoadAdOnMainScreen
                        }
                    }
                    stLoadAdOnMainScreen -> {
                        // there is no waiting for consent screens
                        if (supportFragmentManager.findFragmentByTag("splash") == null) {
                            // Reached after the consent screen or when no check was needed; the
                            // new splash is untagged.
                            replaceFragment(SplashFragment())
                        }
                        // A fresh 3000 ms window for the banner, separate from the consent wait.
                        waitDeadline = SystemClock.uptimeMillis() + 3000

                        // mState is set before showBanner is called, so a callback that fires
                        // right away still finds stWaitForAd.
                        mState = stWaitForAd
                        AdManager.impl.get(this@Begin).showBanner(this@Begin) {
                            // the banner ad is loaded or failed
                            if (mState == stWaitForAd) {
                                // The callback argument is true when the banner loaded and false
                                // when it failed.
                                mState = if (it) {
                                    stShowMainScreenWithAd
                                } else {
                                    stShowMainScreenNoAd
                                }
                            } else if (mState == stShowMainScreenNoAd && it) {
                                // the main screen is already shown without an ad,
                                // attach the late banner
                                AdManager.impl.get(this@Begin).attachBanner(this@Begin)
                            }
                        }
                    }
                    stWaitForAd -> {
                        if (SystemClock.uptimeMillis() > waitDeadline) {
                            // On timeout the main screen is shown without the ad; a banner that
                            // succeeds later is attached through the stShowMainScreenNoAd branch
                            // of the callback.
                            mState = stShowMainScreenNoAd
                        }
                    }
                    stShowMainScreenWithAd, stShowMainScreenNoAd -> {
                        // show it
                        replaceFragment(MainFragment(), "main")
                        // This cancels the launched job: isActive turns false and delay(50) throws
                        // CancellationException, which ends the loop.
                        cancel()
                    }
                    stAppPurchased -> {
                        // A purchased app gets no main fragment behind the pics screen, which is
                        // why returnToMainFragment refuses to act in this state.
                        showPicsFragment()
                        cancel()
                    }
                }
                // delay is the suspension point that lets the callbacks run on the main thread
                // between polls and lets cancellation take effect.
                delay(50)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a fresh start counts a launch, marks the preview state alive and builds the screen;
        // with saved state, the fragments come back through the FragmentManager instead.
        if (savedInstanceState == null) {
            settings = PrefsStore.get(applicationContext)
            PreviewState.activityAlive = true
            mReceiver = PreviewBroadcastReceiver(this)
            val startCount = settings!!.appStartCount
            // The stored start counter grows by one on each fresh start.
            startCount.set(startCount.get() + 1)

            buildScreen()
            // The listener is bound to this activity's lifecycle; the "bundleKey" string chooses
            // the action.
            supportFragmentManager.setFragmentResultListener("requestKey", this) { _, bundle ->
                when (bundle.getString("bundleKey")) {
                    "onStartClick" -> {
                        showPicsFragment()
                    }
                    "onRestartApp" -> {
                        buildScreen()
                    }
                    "onViewReady" -> {
                        // Only an ad that loaded before the timeout is attached here, once the
                        // main view is ready.
                        if (mState == stShowMainScreenWithAd) {
                            AdManager.impl.get(this).attachBanner(this)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when the back press was used to go from pics back to main; false lets
     * onBackPressed choose an exit behaviour.
     */
    private fun returnToMainFragment(): Boolean {
        if (mState == stAppPurchased) {
            return false
        }
        val currentSettings = settings
        // The stored billing state is checked as well as mState, so a purchase recorded after the
        // loop chose its state also skips the return to main.
        if (currentSettings != null && currentSettings.billingState.get() == currentSettings.levelTwo) {
            return false
        }
        val fragment = supportFragmentManager.findFragmentByTag("pics")
        if (fragment != null && fragment.isVisible) {
            // hide this fragment
            // returns to main fragment
            val mainFragment = supportFragmentManager.findFragmentByTag("main")
            if (mainFragment != null) {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.setReorderingAllowed(true)
                transaction.show(mainFragment)
                transaction.hide(fragment)
                transaction.commit()
            } else {
                // If pics is visible and no main fragment exists to return to, the activity
                // finishes.
                finish()
            }
            return true
        }
        return false
    }


    override fun onBackPressed() {
        if (!returnToMainFragment()) {
            if (settings == null) {
                super.onBackPressed()
                return
            }
            // Only the three listed modes act; any other value returned by decideAdMode leaves the
            // back press with no effect.
            when (settings!!.decideAdMode()) {
                settings!!.exitRateDialog -> {
                    // The rated callback is left empty so the app stays open after a rating, while
                    // the trailing callback performs the normal back action.
                    RateAppDialog(this).showRateDialog(rated = {
                        // do nothing. don't want to close the app
                    }) {
                        // The dialog may call back after the activity is gone, and in that case
                        // nothing is done.
                        if (isDestroyed || isFinishing) {
                            return@showRateDialog
                        }
                        runOnUiThread {
                            try {
                                // super.onBackPressed can throw IllegalStateException once state
                                // has been saved, so finish() is the fallback here and in the
                                // branches below.
                                super.onBackPressed()
                            } catch (ex: IllegalStateException) {
                                finish()
                            }
                        }
                    }
                }
                settings!!.exitHomeAds -> {
                    HomeAdsDialog().showHomeAds(this) {
                        if (isDestroyed || isFinishing) {
                            return@showHomeAds
                        }
                        runOnUiThread {
                            try {
                                super.onBackPressed()
                            } catch (ex: IllegalStateException) {
                                finish()
                            }
                        }
                    }
                }
                settings!!.exitPlainBack -> {
                    if (isDestroyed || isFinishing) {
                        return
                    }
                    try {
                        super.onBackPressed()
                    } catch (ex: IllegalStateException) {
                        finish()
                    }
                }
            }
        }
    }

    /**
     * An existing pics fragment is shown again instead of a second one being added, and main is
     * only hidden, so returnToMainFragment can show it again.
     */
    private fun showPicsFragment() {
        val picsFragment = supportFragmentManager.findFragmentByTag("pics")
        val mainFragment = supportFragmentManager.findFragmentByTag("main")
        if (picsFragment == null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.setReorderingAllowed(true)
            // add, unlike replace, keeps the main fragment in the container so that it can be
            // hidden.
            transaction.add(R.id.fragment_container_view, PicsFragment(), "pics")
            if (mainFragment != null) {
                transaction.hide(mainFragment)
            }
            transaction.commit()
        } else {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.setReorderingAllowed(true)
            transaction.show(picsFragment)
            if (mainFragment != null) {
                transaction.hide(mainFragment)
            }
            transaction.commit()
        }
    }

    /**
     * replace removes every fragment in the container, hidden ones included. tag serves as both
     * the tag and the back-stack name. Without history, back does not undo the swap.
     */
    private fun replaceFragment(
        fragment: Fragment,
        tag: String? = null,
        haveToSaveInHistory: Boolean = false
    ) {
        // the purpodse of this method is to optimize a code with same blocks
        // make transaction, set fragment, tag if not null,
        // create name in the BackStack if asked and commit everything.
        val transaction = supportFragmentManager.beginTransaction()
        // Reordering lets the FragmentManager optimise the removal and addition within one
        // transaction.
        transaction.setReorderingAllowed(true)
        transaction.replace(R.id.fragment_container_view, fragment, tag)
        if (haveToSaveInHistory) {
            transaction.addToBackStack(tag)
        }
        transaction.commit()
    }

    override fun onDestroy() {
        // The flag is cleared and the receiver unregistered before super.onDestroy.
        PreviewState.activityAlive = false
        mReceiver?.let {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
        }
        super.onDestroy()
    }

}
