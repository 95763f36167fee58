/*
 * Sets up and runs whole flows of the app under Robolectric against ContentServer. FlowBase owns
 * the activity controller and the shared helpers: in @Before it resets Host, starts the server and
 * records every fragment whose view is created into shown; in @After it stops the server. The
 * helpers poll with waitFor, which draws the window on each tick so animations and network
 * callbacks move on, and tap waits for layout before pressing. The test classes walk through
 * consent, the grid, likes, favourites, offline retry, the update dialog, back-press dialogs and
 * purchase. They assert on the server's records, on prefs and on started intents.
 */
package zenvedor.snowfalllivewallpaper

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import zenvedor.server.ContentServer
import zenvedor.snowfalllivewallpaper.activities.ShowPreview
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.core.PreviewState
import zenvedor.snowfalllivewallpaper.customs.GenericView
import zenvedor.snowfalllivewallpaper.customs.ImageButtonView
import zenvedor.snowfalllivewallpaper.items.LineTextView
import zenvedor.snowfalllivewallpaper.pics.ConsentFragment
import zenvedor.snowfalllivewallpaper.pics.MainFragment
import zenvedor.snowfalllivewallpaper.pics.PicsFragment
import java.io.File

/** The app as a user meets it: started from the manifest, against the content server stand-in. */
abstract class FlowBase {
    /**
     * Replaced on every start; begin and screen always read the latest one.
     */
    protected lateinit var controller: ActivityController<out Activity>
    protected val begin get() = controller.get() as FragmentActivity
    /** The fragments the app showed since the last start, by class name. */
    protected val shown = ArrayList<String>()

    @Before
    fun startServer() {
        Host.reset()
        Host.startServer()
        MobileAds.loadsFail = false
        ConsentInformation.answerDelay = 0
        // Cleared so that a flag left over from an earlier test cannot stop the grid from opening
        // a preview, which an open preview blocks.
        PreviewState.previewOpen = false
        // Watches each Begin from before its onCreate, since its first screens come while it starts.
        (Host.context as Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // false: only the activity's own fragment manager reports to the watcher, not child
            // managers.
            override fun onActivityPreCreated(activity: Activity, state: Bundle?) {
                (activity as? FragmentActivity)?.supportFragmentManager?.registerFragmentLifecycleCallbacks(watcher, false)
            }
            override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    private val watcher = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, state: Bundle?) {
            // Appended in creation order and never deduplicated, so a fragment shown twice appears
            // twice, as SplashFragment does in the first-start list.
            shown += f.javaClass.simpleName
        }
    }

    @After
    fun stopServer() = ContentServer.stop()

    protected fun start() {
        // Cleared before the launch so that shown covers only this start.
        shown.clear()
        controller = Host.launch()
    }

    /** A later start: the activity ends, the process goes, the launcher starts the app again. */
    protected fun restart() {
        controller.pause().stop().destroy()
        Host.reset()
        start()
    }

    /**
     * The last visible fragment in the manager's list is taken as the current screen.
     */
    protected val screen get() = begin.supportFragmentManager.fragments.lastOrNull { it.isVisible }

    /** Lets the app's time pass (and the network answer) with a frame drawn each tick, until [done]; fails after about 20 s. */
    protected fun waitFor(what: String, done: () -> Boolean) = Host.waitFor(what, 400, {
        if (::controller.isInitialized) Host.draw(begin.window.decorView, window = true)
        Thread.sleep(20)
    }, done)

    /** A finger on one of the app's drawn buttons once it is laid out, its window drawn as its ripple plays. */
    protected fun tap(v: View) {
        // A detached or zero-width view cannot take a tap at a position, so the tap waits for
        // both.
        waitFor("a laid-out button") { v.isAttachedToWindow && v.width > 0 }
        Host.tap(v, window = true)
    }

    /**
     * The failure names the missing view by its resource entry name.
     */
    protected fun <T : View> view(id: Int): T = begin.findViewById<T>(id) ?: throw AssertionError("no view ${begin.resources.getResourceEntryName(id)}")

    /**
     * Only the latest dialog counts, and only while it shows, so a dismissed dialog reads as none.
     */
    protected fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * Throws when no dialog is showing.
     */
    protected fun <T : View> inDialog(id: Int): T = dialog()!!.findViewById(id)

    /** First start: the consent screen, a choice, then the main screen. */
    protected fun toMain() {
        start()
        waitFor("the consent screen") { screen is ConsentFragment }
        tap(view(R.id.personalizedButton))
        waitFor("the main screen") { screen is MainFragment }
    }

    protected fun grid(): RecyclerView = view(R.id.recycler_view)

    /** What the grid's cards say, in order: a basic card its name, a premium one its name and "(premium)". */
    protected fun cards(): List<String> {
        val layout = grid().layoutManager!!
        // findViewByPosition gives null for items not laid out, and those read as "null".
        // Otherwise the order is nameText, title with " (premium)", LineTextView text, then
        // TextView text.
        return (0 until grid().adapter!!.itemCount).map { layout.findViewByPosition(it) }.map { card ->
            card?.findViewById<TextView>(R.id.nameText)?.text?.toString()
                ?: card?.findViewById<TextView>(R.id.title)?.let { "${it.text} (premium)" }
                ?: (card as? LineTextView)?.text ?: (card as? TextView)?.text?.toString() ?: "$card"
        }
    }

    /**
     * Only attached children are searched, and first throws when no card matches. Premium cards
     * match on their bare title, without the suffix cards() adds.
     */
    protected fun card(name: String): View = (0 until grid().childCount).map { grid().getChildAt(it) }
        .first { (it.findViewById<TextView?>(R.id.nameText) ?: it.findViewById<TextView?>(R.id.title))?.text == name }

    /** Main screen's Start: the picture grid once the server answered. */
    protected fun toPics() {
        toMain()
        tap(view(R.id.button))
        // Five children means both basic cards, the premium header and both premium cards are
        // bound.
        waitFor("the picture grid") { screen is PicsFragment && begin.findViewById<View>(R.id.recycler_view) != null && grid().childCount >= 5 }
    }

    /**
     * Counts AdViews through the whole view tree; a nested AdView is not searched further.
     */
    protected fun adsIn(v: View): Int = if (v is AdView) 1 else (v as? ViewGroup)?.let { g -> (0 until g.childCount).sumOf { adsIn(g.getChildAt(it)) } } ?: 0

    /**
     * Pops, so calling it twice without a new start returns null the second time.
     */
    protected fun started(): Intent? = shadowOf(begin).nextStartedActivity
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppFlowTest : FlowBase() {
    private val prefs get() = PrefsStore.get(Host.context)

    @Test
    fun firstStartAsksConsentFromTheManifestOnceAndReachesTheMainScreen() {
        start()
        waitFor("the consent screen") { screen is ConsentFragment }
        assertEquals(View.VISIBLE, view<View>(R.id.nonPersonalizedButton).visibility)
        tap(view(R.id.nonPersonalizedButton))
        waitFor("the main screen") { screen is MainFragment }
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(Host.context).consentStatus)
        // The splash shows again after the consent choice, before the main screen; the later start
        // below skips consent entirely.
        assertEquals(listOf("SplashFragment", "ConsentFragment", "SplashFragment", "MainFragment"), shown)
        assertEquals("the banner loaded behind the splash shows on the main screen", 1, adsIn(view(R.id.adContainer)))

        restart()
        waitFor("the main screen") { screen is MainFragment }
        assertEquals(listOf("SplashFragment", "MainFragment"), shown)
    }

    @Test
    fun aConsentAnswerAfterTheTimeoutLeavesTheConsentScreenShownOnce() {
        ConsentInformation.answerDelay = 4000 // the app stops waiting after 3 s
        start()
        waitFor("the consent screen") { screen is ConsentFragment }
        // Time runs past the answer's delay, and shown must still list the consent screen only
        // once.
        Host.settle(2000)
        assertEquals(listOf("SplashFragment", "ConsentFragment"), shown)
    }

    @Test
    fun gridIsBuiltFromTheServersAnswer() {
        ContentServer.record(1001)!!.put("downloads", "99") // most downloaded first
        toPics()
        assertEquals(listOf("Winter Street", "Snowy Cabin", "Premium", "Frozen Lake (premium)", "Mountain Lodge (premium)"), cards())
        val preview = card("Snowy Cabin").findViewById<ImageView>(R.id.previewImage)
        waitFor("the card's preview from the server") { preview.drawable.let { it is BitmapDrawable || it is TransitionDrawable } }
        assertEquals("the first start is recorded on the server", 1, ContentServer.installs.size)
    }

    @Test
    fun aLikeAndADownloadAreCountedOncePerPicture() {
        toPics()
        val like = card("Snowy Cabin").findViewById<ImageButtonView>(R.id.likeButton)
        // Three taps end liked: the server's count goes from 12 to 13, and the button shows the
        // liked drawable.
        repeat(3) { tap(like) } // like, unlike, like again
        waitFor("the like on the server") { ContentServer.record(1000)!!.getString("likes") == "13" }
        assertEquals(R.drawable.like, like.imageRes)

        val image = card("Frozen Lake").findViewById<ImageView>(R.id.image)
        image.performClick()
        val preview = started()!!
        assertEquals(ShowPreview::class.java.name, preview.component!!.className)
        // Frozen Lake is premium picID 0, which the server keeps as record 2000.
        assertEquals("premium" to 0, preview.getStringExtra("picType") to preview.getIntExtra("picID", -1))
        image.performClick() // the preview is still open: nothing starts
        assertNull(started())
        // Waiting a little over 2 s lets the next click start a preview again.
        Host.settle(2100)
        image.performClick()
        assertEquals("Frozen Lake", started()!!.getStringExtra("name"))
        // Two opens gave one download: 30 becomes 31 and stays there after more time.
        waitFor("the download on the server") { ContentServer.record(2000)!!.getString("downloads") == "31" }
        // The extra half second lets a late second count arrive before the final checks, if one
        // were sent.
        Host.settle(500)
        assertEquals("13", ContentServer.record(1000)!!.getString("likes"))
        assertEquals("31", ContentServer.record(2000)!!.getString("downloads"))
    }

    private fun openFavourites() {
        view<View>(R.id.menuMain).performClick()
        waitFor("the drawer") { (screen as PicsFragment).isDrawerOpen() }
        tap(view(R.id.favoritesNav))
        waitFor("the drawer to close") { !(screen as PicsFragment).isDrawerOpen() }
    }

    @Test
    fun favouritesShowTheLikedPicturesOrTheEmptyItem() {
        toPics()
        openFavourites()
        // With nothing liked, the grid holds only the empty item and its hint.
        assertEquals(listOf("No favorites yet. Tap the heart on a picture to keep it here."), cards())

        tap(view(R.id.basicTab))
        // The basic tab leaves favourites and brings back all five items.
        assertEquals(5, cards().size)
        tap(card("Winter Street").findViewById(R.id.likeButton))
        tap(card("Mountain Lodge").findViewById(R.id.likeButton))
        openFavourites()
        assertEquals(listOf("Winter Street", "Mountain Lodge (premium)"), cards())
    }

    @Test
    fun noInternetScreenUntilTheServerIsUpThenRetryLoads() {
        ContentServer.down = true
        toMain()
        tap(view(R.id.button))
        waitFor("the no-internet screen") { begin.findViewById<View>(R.id.retryButton) != null }
        ContentServer.down = false
        tap(view(R.id.retryButton))
        waitFor("the picture grid") { begin.findViewById<View>(R.id.recycler_view) != null && grid().childCount >= 5 }
        assertNull(begin.findViewById(R.id.retryButton))
    }

    @Test
    fun updateTheServerAsksForOffersTheStoreOrLater() {
        // The update request is read from the updateManagement object inside record 1's likes.
        ContentServer.record(1)!!.getJSONObject("likes").getJSONObject("updateManagement").put("requestUpdate", "true")
        toPics()
        waitFor("the update dialog") { dialog()?.findViewById<View>(R.id.updateNow) != null }
        val update = dialog()!!
        tap(inDialog<GenericView>(R.id.updateNow))
        assertEquals("market://details?id=zenvedor.snowfalllivewallpaper", started()!!.dataString)
        // Opening the store leaves the dialog up; only Later closes it, and the app stays open.
        assertTrue(update.isShowing)
        tap(update.findViewById<GenericView>(R.id.updateLater))
        assertFalse(update.isShowing)
        assertFalse(begin.isFinishing)
    }

    @Test
    fun backWithoutPromoOrRatingRequestLeavesTheApp() {
        // With linkPic set to "none" the server sends no promo, so the second back exits without a
        // dialog.
        ContentServer.record(0)!!.getJSONObject("likes").put("linkPic", "none")
        toPics()
        begin.onBackPressed()
        waitFor("the main screen") { screen is MainFragment }
        begin.onBackPressed()
        assertNull(dialog())
        assertTrue(begin.isFinishing)
    }

    @Test
    fun backAfterAWallpaperWasSetAsksForARatingAndLowStarsOfferFeedback() {
        toMain()
        prefs.offerRatingOnExit = true // what setting a wallpaper from a preview does
        begin.onBackPressed()
        waitFor("the rate dialog") { dialog()?.findViewById<View>(R.id.s1) != null }
        tap(inDialog(R.id.s2))
        // Two stars counts as low: the comment button appears and leads to a chooser around an
        // ACTION_SEND intent.
        waitFor("the comment button") { inDialog<View>(R.id.commentRate).visibility == View.VISIBLE }
        tap(inDialog(R.id.commentRate))
        val mail = started()!!
        assertEquals(Intent.ACTION_CHOOSER, mail.action)
        assertEquals(Intent.ACTION_SEND, mail.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        // The app stays open after the chooser; only exitRate finishes it.
        assertFalse(begin.isFinishing)
        tap(inDialog(R.id.exitRate))
        assertTrue(begin.isFinishing)
    }

    /** Back from the pictures, then from the main screen, once the server's promo image is saved: its dialog. */
    private fun promoOnBack(): Dialog {
        toPics()
        // Both the saved picAds.jpg and an active store info are needed before back shows the
        // promo.
        waitFor("the promo image") { File(begin.filesDir, "picAds.jpg").isFile && prefs.storeInfo.active }
        begin.onBackPressed()
        waitFor("the main screen") { screen is MainFragment }
        begin.onBackPressed()
        waitFor("the home-ads dialog") { dialog()?.findViewById<View>(R.id.homeAdsImage) != null }
        return dialog()!!
    }

    @Test
    fun backShowsTheServersPromoAndItsInstallOpensTheStore() {
        promoOnBack()
        val image = inDialog<ImageView>(R.id.homeAdsImage)
        waitFor("the promo image in it") { image.drawable != null }
        tap(inDialog(R.id.installButton))
        assertEquals("market://details?id=zenvedor.promo", started()!!.dataString)
        // Install opens the store page for the promoted package and also finishes the app.
        assertTrue(begin.isFinishing)
    }

    @Test
    fun thePromosContinueClosesItAndLeavesTheApp() {
        val promo = promoOnBack()
        tap(promo.findViewById(R.id.continueButton))
        assertFalse(promo.isShowing)
        assertTrue(begin.isFinishing)
    }

    @Test
    fun purchaseDialogShowsThePriceAndStaysUnpaid() {
        toMain()
        waitFor("the price from billing") { prefs.billingState.get() == prefs.levelThree }
        tap(view(R.id.adFreeMain))
        waitFor("the purchase dialog") { dialog()?.findViewById<View>(R.id.premiumButton) != null }
        val buy = inDialog<GenericView>(R.id.premiumButton)
        assertEquals("Go Premium   \$1.99", buy.text)
        tap(buy)
        Host.settle(500)
        // The same button still shows after the tap and billing stays at levelThree, so no
        // purchase went through.
        assertTrue(dialog()!!.findViewById<View>(R.id.premiumButton) === buy)
        assertEquals(prefs.levelThree, prefs.billingState.get())
        assertTrue(screen is MainFragment)
        assertEquals(1, adsIn(view(R.id.adContainer)))
    }
}

/** Its own class: a granted purchase stays with the billing stand-in for the rest of the process. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppFlowPurchaseTest : FlowBase() {
    @Test
    fun aPurchaseReachesThePicturesWithoutAdsNowAndOnLaterStarts() {
        toMain()
        waitFor("the price from billing") { PrefsStore.get(Host.context).let { it.billingState.get() == it.levelThree } }
        tap(view(R.id.adFreeMain))
        waitFor("the purchase dialog") { dialog()?.findViewById<View>(R.id.premiumButton) != null }
        // Granted before the tap, so the billing flow completes the purchase when the button is
        // pressed.
        BillingClient.grantPurchase("remove_ads")
        tap(inDialog(R.id.premiumButton))
        waitFor("the pictures") { screen is PicsFragment && begin.findViewById<View>(R.id.recycler_view) != null }
        // No AdView is left anywhere in the window once the purchase is through.
        assertEquals(0, adsIn(begin.window.decorView))

        restart()
        waitFor("the pictures") { screen is PicsFragment && begin.findViewById<View>(R.id.recycler_view) != null }
        // On the next start only PicsFragment is created: splash, consent and the main screen are
        // all skipped.
        assertEquals(listOf("PicsFragment"), shown)
        assertEquals(0, adsIn(begin.window.decorView))
    }
}
