/*
 * Tests the app's ad, consent, billing and picture-grid code as it drives the libraries on the
 * test classpath. Those libraries expose switches the tests flip, such as MobileAds.loadsFail and
 * BillingClient.grantPurchase. setUp clears the app's singletons and owned purchases, so each test
 * starts as a new install. mainScreen stores a past consent answer before launch, so the launcher
 * activity goes straight to the fragment tagged main. tearDown stops the content server after
 * every test.
 */
package zenvedor.snowfalllivewallpaper

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import zenvedor.server.ContentServer
import zenvedor.snowfalllivewallpaper.activities.ConsentHelper
import zenvedor.snowfalllivewallpaper.activities.ShowPreview
import zenvedor.snowfalllivewallpaper.core.AdManager
import zenvedor.snowfalllivewallpaper.core.BillingManager
import zenvedor.snowfalllivewallpaper.core.PrefsStore

/** The outside libraries' stand-ins as the app's own code drives them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class OutsideLibrariesTest {
    /**
     * Taken after the reset in setUp, so it is the instance the app shares for this test.
     */
    private lateinit var prefs: PrefsStore

    @Before
    fun setUp() {
        // The reset has to come before PrefsStore.get below; otherwise prefs would be the previous
        // test's instance.
        Host.reset()
        Host.newDevice()
        // Global across tests, so it is put back to loading successfully before each one.
        MobileAds.loadsFail = false
        (BillingClient::class.java.getDeclaredField("owned").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        prefs = PrefsStore.get(Host.context)
    }

    @After
    fun tearDown() = ContentServer.stop()

    /** The app as started after the user once answered the consent screen, settled on its main screen. */
    private fun mainScreen(): FragmentActivity {
        // Set before launch, so the app finds an answer already stored.
        ConsentInformation.getInstance(Host.context).consentStatus = ConsentStatus.PERSONALIZED
        val activity = Host.launch().get() as FragmentActivity
        Host.settle()
        // The fragment tagged main must exist after four seconds of app time, or the test fails
        // here.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("main"))
        return activity
    }

    @Test
    fun loadedBannerIsAttachedOnTheMainScreen() {
        val activity = mainScreen()
        val container = activity.findViewById<ViewGroup>(ViewIds.adContainer)
        assertTrue(container.getChildAt(0) is AdView)
        // adDiciture is shown only alongside a loaded banner; the next test checks that a failed
        // load hides it.
        assertEquals(View.VISIBLE, activity.findViewById<View>(ViewIds.adDiciture).visibility)
    }

    @Test
    fun failedBannerLeavesTheMainScreenWithoutIt() {
        // Set before the app starts, so the banner's load fails and nothing is put in the
        // container.
        MobileAds.loadsFail = true
        val activity = mainScreen()
        assertEquals(0, activity.findViewById<ViewGroup>(ViewIds.adContainer).childCount)
        assertEquals(View.GONE, activity.findViewById<View>(ViewIds.adDiciture).visibility)
    }

    @Test
    fun aBannerKeepsTheAdsPersonalizedWhereNoConsentWasAsked() {
        prefs.eeaCitizen.set(prefs.outsideEea) // outside the EEA: no consent screen, no choice stored
        val ads = AdManager.get(Host.context)
        // The banner is shown on a bare FragmentActivity with a no-op callback; the manager's
        // private personalizedAds flag is then read by reflection.
        ads.showBanner(Robolectric.buildActivity(FragmentActivity::class.java).setup().get()) {}
        assertTrue(ads.field("personalizedAds"))
    }

    @Test
    fun consentHelperStoresTheSdksAnswer() {
        val helper = ConsentHelper(Host.context)
        val calls = ArrayList<String>()
        ConsentInformation.getInstance(Host.context).consentStatus = ConsentStatus.NON_PERSONALIZED
        // A known non-personalized answer takes the noShow path; the answer is stored and the user
        // is marked inEeaOrUnknown.
        helper.requestConsent({ calls += "show" }, { calls += "noShow" })
        Host.settle(100)
        assertEquals(listOf("noShow"), calls)
        assertEquals(prefs.consentNonPersonalized, prefs.adsConsent.get())
        assertEquals(prefs.inEeaOrUnknown, prefs.eeaCitizen.get())
        assertFalse(helper.isConsentUnknown())

        ConsentInformation.getInstance(Host.context).consentStatus = ConsentStatus.UNKNOWN
        // calls keeps the earlier entry, so the list shows that an unknown status took the show
        // path second.
        helper.requestConsent({ calls += "show" }, { calls += "noShow" })
        Host.settle(100)
        assertEquals(listOf("noShow", "show"), calls)
        assertTrue(helper.isConsentUnknown())
    }

    @Test
    fun everyThirdPreviewReturnShowsAnInterstitial() {
        val activity = mainScreen()
        val ads = AdManager.get(Host.context)
        val preview = Intent(activity, ShowPreview::class.java)
        // as a picture card starts its preview
        fun back(result: Int) {
            // receiveResult hands the result to the activity's onActivityResult for the request
            // just started, as a returning preview would.
            activity.startActivityForResult(preview, 1)
            shadowOf(activity).receiveResult(preview, result, null)
            Host.settle(100)
        }
        back(Activity.RESULT_CANCELED)
        // A cancelled preview is not counted.
        assertEquals(0, prefs.openedPicTimes.get())
        // Loaded after the first return, shown (and closed at once) on the 2nd and the 5th.
        val loaded = (1..5).map { back(Activity.RESULT_OK); ads.interstitialAd.isLoaded }
        // Each flag is read right after that return's 100 ms of looper time, so it shows the state
        // the return left the interstitial in.
        assertEquals(listOf(true, false, false, true, false), loaded)
        assertEquals(5, prefs.openedPicTimes.get())
    }

    @Test
    fun billingStartsUnpaidThenAGrantedPurchaseIsAcknowledgedAndRemembered() {
        // Any activity will do: MainFragment, the drawer and PurchaseDialog each make one with their own callbacks.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val calls = ArrayList<String>()
        // Every call builds a new BillingManager, which connects by itself; the callbacks append
        // to calls, so their order can be checked.
        fun manager() = BillingManager(activity, { calls += "premium" }, { calls += "unavailable" }, { calls += "price $it" })
        val billing = manager()
        Host.settle(100)
        assertEquals(listOf("price $1.99"), calls)
        // With nothing owned, only the price reaches the app and levelThree is stored.
        assertEquals(prefs.levelThree, prefs.billingState.get())

        // Makes the next purchase flow for remove_ads succeed.
        BillingClient.grantPurchase("remove_ads")
        billing.launchPurchaseFlow()
        Host.settle(100)
        assertEquals(listOf("price $1.99", "premium"), calls)
        assertEquals(prefs.levelTwo, prefs.billingState.get())
        // The purchase leaves a dialog showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // The next start: purchased from the stored state at once, and Play's answer keeps it so.
        Host.reset()
        calls.clear()
        manager()
        Host.settle(100)
        // After the reset, the new manager has to report premium twice without any purchase flow,
        // and levelTwo stays stored.
        assertEquals(listOf("premium", "premium"), calls)
        assertEquals(prefs.levelTwo, prefs.billingState.get())
    }

    @Test
    fun pictureGridShowsSectionsInOrderWithTheirSpans() {
        // The server is started before the app launches, so the app has its address from the
        // start.
        Host.startServer()
        val activity = mainScreen()
        // The main screen's button is self-drawn, so Host.tap draws it first; the wait below
        // allows up to 600 ticks, 30 s of app time.
        Host.tap(activity.findViewById(ViewIds.button))
        // the server answers on a thread of its own, in real time
        Host.waitFor("the picture grid", 600) { activity.findViewById<View>(ViewIds.recyclerView) != null }
        val grid = activity.findViewById<RecyclerView>(ViewIds.recyclerView)
        val adapter = grid.adapter!!
        // The span of every position: a span equal to the column count marks a full-width row, a
        // span of 1 a single cell.
        val spans = (grid.layoutManager as GridLayoutManager).let { lm -> (0 until adapter.itemCount).map { lm.spanSizeLookup.getSpanSize(it) } }
        val columns = (grid.layoutManager as GridLayoutManager).spanCount
        assertEquals(listOf(1, 1, columns, 1, 1), spans)
        // Each item is bound into a fresh holder; its label is taken from nameText, else from
        // title, and is null where the item view has neither.
        val names = (0 until adapter.itemCount).map { i ->
            val holder = adapter.createViewHolder(grid, adapter.getItemViewType(i))
            @Suppress("UNCHECKED_CAST")
            (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, i)
            (holder.itemView.findViewById<TextView>(ViewIds.nameText) ?: holder.itemView.findViewById<TextView>(ViewIds.title))?.text?.toString()
        }
        // Basic pictures by downloads, the premium header, then premium pictures by downloads.
        assertEquals(listOf("Snowy Cabin", "Winter Street", null, "Frozen Lake", "Mountain Lodge"), names)
    }
}
