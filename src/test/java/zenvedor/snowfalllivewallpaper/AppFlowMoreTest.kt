/*
 * Drives the running app through Robolectric from its manifest launch, using FlowBase's start,
 * wait and tap helpers. It checks what leaves the app as intents: the store, the share sheet,
 * browser links and the photo cropper. Each test reaches its screen through toMain or toPics, taps
 * drawn views and reads started activities from the shadow in the order they were fired. The photo
 * test runs PhotoCropperActivity as an activity of its own and moves the main one through stop and
 * restart around it, so the card reloads myPhoto0.png.
 */
package zenvedor.snowfalllivewallpaper

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.TransitionDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.customs.GenericView
import zenvedor.snowfalllivewallpaper.customs.PremiumNavItemView
import zenvedor.snowfalllivewallpaper.mywallpaper.MyPhoto
import zenvedor.snowfalllivewallpaper.pics.ConsentFragment
import zenvedor.snowfalllivewallpaper.pics.MainFragment
import zenvedor.snowfalllivewallpaper.pics.PicsFragment
import zenvedor.snowfalllivewallpaper.simpleimagepick.PhotoCropperActivity
import java.io.File

/** The rest of the flow: a configuration change, the info and privacy dialogs, drawer, toolbar, tabs and "my photo". */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppFlowMoreTest : FlowBase() {
    /**
     * A getter, so PrefsStore is looked up on every use rather than once when the test object is
     * built.
     */
    private val prefs get() = PrefsStore.get(Host.context)
    private val market = "market://details?id=zenvedor.snowfalllivewallpaper"

    /** A browser, as a phone has one: the app opens web links only when something takes them. */
    @Before
    fun browser() {
        // Activities are display contexts, as on a device (the "my photo" card reads its display).
        System.setProperty("robolectric.createActivityContexts", "true")
        // The filter accepts only ACTION_VIEW with the https scheme in the default category, which
        // is what an implicit link intent resolves against.
        val browser = ComponentName("com.example.browser", "com.example.browser.Browser")
        shadowOf(Host.context.packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        }
    }

    /** A finger on [words] in a text with links, where its layout put them. */
    private fun tapLink(text: TextView, words: String) {
        waitFor("the text laid out") { text.layout != null && text.width > 0 }
        // The tap aims at the middle character of the words. For "Privacy Policy", 14 characters,
        // the offset is its start plus 7, so the tap lands inside the span rather than on its
        // edge.
        val at = text.text.indexOf(words) + words.length / 2
        val line = text.layout.getLineForOffset(at)
        val x = text.totalPaddingLeft + text.layout.getPrimaryHorizontal(at)
        // The layout measures from the content area, so both coordinates add the padding; y is the
        // midpoint between the line's top and bottom.
        val y = text.totalPaddingTop + (text.layout.getLineTop(line) + text.layout.getLineBottom(line)) / 2f
        // Host.press takes fractions of the view's size, hence the division by width and height.
        Host.press(text, x / text.width, y / text.height, viaWindow = false)
        Host.settle(200)
    }

    private fun assertShareSheet(sheet: Intent?) {
        assertEquals(Intent.ACTION_CHOOSER, sheet!!.action)
        // The one-argument form is deprecated on newer APIs but still returns the wrapped send
        // intent.
        @Suppress("DEPRECATION")
        val send = sheet.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://play.google.com/store/apps/details?id=zenvedor.snowfalllivewallpaper", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    /** Five stars in the rate dialog just opened: the store page. */
    private fun rateFiveStars() {
        waitFor("the rate dialog") { dialog()?.findViewById<View>(R.id.s5) != null }
        tap(inDialog(R.id.s5))
        // started() pops the next started activity, so each assert consumes exactly one intent in
        // firing order.
        assertEquals(market, started()!!.dataString)
    }

    /**
     * single throws unless exactly one child of the container is an AdView, so two banners side by
     * side fail here too.
     */
    private fun banner(): AdView = (view<ViewGroup>(R.id.adContainer)).let { c -> (0 until c.childCount).map { c.getChildAt(it) }.single { it is AdView } as AdView }

    @Test
    fun aConfigurationChangeRebuildsTheMainScreenWithANewBanner() {
        toMain()
        // Kept so the test can show, after the change, that the same activity instance is still in
        // use.
        val activity = begin
        val old = banner()
        shown.clear()
        // "+land" adds landscape to the current qualifiers, and configurationChange delivers the
        // new configuration to the running activity.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        waitFor("the rebuilt main screen") { shown.lastOrNull() == "MainFragment" && screen is MainFragment }
        assertSame("the manifest's configChanges keep the activity", activity, begin)
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, begin.resources.configuration.orientation)
        // shown was cleared before the change, so this lists only the fragments rebuilt by it.
        assertEquals(listOf("SplashFragment", "MainFragment"), shown)
        waitFor("the new banner") { adsIn(view(R.id.adContainer)) == 1 }
        assertNotSame(old, banner())
        assertNull("the old banner is taken off", old.parent)
    }

    private fun openInfo(): TextView {
        tap(view(R.id.infoMain))
        waitFor("the info dialog") { dialog()?.findViewById<View>(R.id.infoGeneralText) != null }
        return inDialog(R.id.infoGeneralText)
    }

    @Test
    fun infoDialogsLinksShareAndRateLeaveTheAppAsIntents() {
        toMain()
        val text = openInfo()
        val info = dialog()!!
        tapLink(text, "Terms and Conditions")
        assertEquals("https://example.com/terms", started()!!.dataString)
        tapLink(text, "Privacy Policy")
        assertEquals(begin.getString(R.string.PrivacyPolicy), started()!!.dataString)
        tap(info.findViewById(R.id.shareInfoGeneral))
        assertShareSheet(started())
        tap(info.findViewById(R.id.rateInfoGeneral))
        rateFiveStars()
        assertEquals(View.GONE, info.findViewById<View>(R.id.rateInfoGeneral).visibility)
        assertEquals("If you enjoy this app please consider sharing it with your friends.", info.findViewById<TextView>(R.id.enjoyText).text.toString())
    }

    @Test
    fun privacyDialogChangesTheConsentAndItsResetAsksAgainOnTheNextStart() {
        toMain() // personalized ads chosen on the consent screen
        val text = openInfo()
        tapLink(text, "Personalized Ads")
        waitFor("the privacy dialog") { dialog()?.findViewById<View>(R.id.privacyTextBottom) != null }
        val privacy = dialog()!!
        tapLink(privacy.findViewById(R.id.privacyTextHead), "Google AdMob")
        assertEquals("https://support.google.com/admob/answer/6128543?hl=en", started()!!.dataString)
        tap(privacy.findViewById(R.id.nonPersonalizedButton))
        assertFalse(privacy.isShowing)
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(Host.context).consentStatus)
        assertEquals(prefs.consentNonPersonalized, prefs.adsConsent.get())

        tapLink(text, "Personalized Ads")
        waitFor("the privacy dialog") { dialog()?.findViewById<View>(R.id.privacyTextBottom) != null }
        // The reset link sits in the privacy dialog's bottom text and is found by its word, like
        // the other links.
        tapLink(inDialog(R.id.privacyTextBottom), "reset")
        waitFor("the reset question") { dialog()?.findViewById<View>(R.id.resetYes) != null }
        tap(inDialog(R.id.resetYes))
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(Host.context).consentStatus)

        // The reset shows only on a later start, which restart simulates by destroying the
        // activity and launching again.
        restart()
        waitFor("the consent screen again") { screen is ConsentFragment }
    }

    private fun openDrawer() {
        view<View>(R.id.menuMain).performClick()
        waitFor("the drawer") { (screen as PicsFragment).isDrawerOpen() }
    }

    @Test
    fun drawerItemsOpenTheStoreTheShareSheetTheirDialogsOrCloseIt() {
        toPics()
        // Waited for before the drawer opens, since the subtext asserted below carries the price
        // from billing.
        waitFor("the price from billing") { prefs.billingState.get() == prefs.levelThree }
        openDrawer()
        // subText[1] is the line that shows the price.
        assertEquals("pack + no ads for \$1.99", view<PremiumNavItemView>(R.id.premiumNav).field<Array<String>>("subText")[1])
        tap(view(R.id.moreNav))
        assertEquals("market://search?q=pub:Zenvedor", started()!!.dataString)
        tap(view(R.id.shareNav))
        assertShareSheet(started())
        tap(view(R.id.premiumNav))
        waitFor("the purchase dialog") { dialog()?.findViewById<View>(R.id.premiumButton) != null }
        // Cancelled directly, since only the dialog's appearance is under test.
        dialog()!!.cancel()
        tap(view(R.id.rateNav))
        rateFiveStars()
        assertEquals(View.GONE, view<View>(R.id.rateNav).visibility)
        tap(view(R.id.backNav))
        waitFor("the drawer to close") { !(screen as PicsFragment).isDrawerOpen() }
        // backNav closed the drawer, so it is opened again before the info item is tapped.
        openDrawer()
        tap(view(R.id.infoNav))
        waitFor("the info dialog") { dialog()?.findViewById<View>(R.id.infoGeneralText) != null }
    }

    @Test
    fun toolbarSharesTheAppAndItsMoreMenuOpensTheStore() {
        toPics()
        view<View>(R.id.shareMain).performClick()
        assertShareSheet(started())
        view<View>(R.id.moreMain).performClick()
        waitFor("the more menu") { dialog()?.findViewById<View>(R.id.checkStoreToast) != null }
        tap(inDialog(R.id.checkStoreToast))
        assertEquals("market://search?q=pub:Zenvedor", started()!!.dataString)
        assertNull(dialog())
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp") // a small phone: the grid scrolls
    fun tabsJumpToTheirSectionOrSwapInMyPhotosAndFollowScrolling() {
        toPics()
        val tabs = listOf(R.id.basicTab, R.id.premiumTab, R.id.myPhotosTab).map { view<GenericView>(it) }
        // Null while any tab still ripples, so a comparison with a list holds only once the tabs'
        // animation has played.
        fun lit() = tabs.map { it.active }.takeIf { _ -> tabs.none { t -> t.isRippling } } // once the tabs' animation is played
        val layout = grid().layoutManager as GridLayoutManager
        // Items 0 and 1 are the basic cards, so the first premium card is below the fold; the
        // premium tab must scroll it in, to position 3 or beyond.
        assertEquals(2, layout.findLastCompletelyVisibleItemPosition()) // the premium header
        tap(tabs[1])
        assertEquals(listOf(false, true, false), lit())
        assertTrue(layout.findLastCompletelyVisibleItemPosition() >= 3)

        tap(tabs[2])
        assertEquals(listOf(false, false, true), lit())
        // My photos swaps the adapter's content for the single pick item, hence a count of 1;
        // basic brings all five items back.
        waitFor("the my photos group") { grid().adapter!!.itemCount == 1 && begin.findViewById<View>(R.id.pickPhotoLayout) != null }

        tap(tabs[0])
        assertEquals(listOf(true, false, false), lit())
        waitFor("both sections back") { grid().adapter!!.itemCount == 5 }

        // 10,000 px overshoots the list both ways, reaching its ends whatever the screen's size.
        grid().scrollBy(0, 10_000)
        waitFor("the premium tab lit by scrolling") { lit() == listOf(false, true, false) }
        grid().scrollBy(0, -10_000)
        waitFor("the basic tab lit by scrolling") { lit() == listOf(true, false, false) }
    }

    /** An image file as the system picker hands it over. */
    private fun picked(): Uri {
        // A 300x200 red PNG, wider than tall, written to the cache and handed over as a file Uri.
        val file = File(Host.context.cacheDir, "picked.png")
        file.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun myPhotoItemShowsTheSavedPhotoOnReturnFromTheCropperAndClearDeletesIt() {
        toPics()
        tap(view(R.id.myPhotosTab))
        waitFor("the pick item") { begin.findViewById<View>(R.id.pickPhotoLayout) != null }
        view<View>(R.id.pickPhotoLayout).performClick()
        val pick = started()!!
        assertEquals(PhotoCropperActivity::class.java.name to "noWallpaper", pick.component!!.className to pick.getStringExtra("caller"))

        // The main activity is paused and stopped while the cropper runs in front of it.
        controller.pause().stop()
        val cropper = Robolectric.buildActivity(PhotoCropperActivity::class.java, pick).setup().get()
        // The cropper's own image request is answered by hand with the picked Uri, which runs its
        // onActivityResult with RESULT_OK.
        shadowOf(cropper).receiveResult(shadowOf(cropper).nextStartedActivityForResult!!.intent, Activity.RESULT_OK, Intent().setData(picked()))
        repeat(2) { Host.draw(cropper.findViewById(R.id.pickedPhoto)) }
        cropper.findViewById<View>(R.id.savePicker).performClick()
        // The save's success callback calls done, which finishes the cropper, so isFinishing shows
        // that the save went through.
        Host.waitFor("the photo saved") { cropper.isFinishing }
        controller.restart().resume()

        waitFor("the photo card") { begin.findViewById<View>(R.id.clearButton) != null }
        val image = view<View>(R.id.cardView).findViewById<ImageView>(R.id.image)
        // Either drawable counts: a crossfade shows a TransitionDrawable, whose second layer holds
        // the bitmap.
        waitFor("the saved photo in it") { image.drawable.let { it is BitmapDrawable || it is TransitionDrawable } }
        // The card opens MyPhoto, where another photo is saved under the same name: back, the card shows it.
        fun colour() = image.drawable.let { (it as? TransitionDrawable)?.getDrawable(1) ?: it }
            .let { (it as? BitmapDrawable)?.bitmap?.run { getPixel(width / 2, height / 2) } }
        // colour samples the centre pixel of the bitmap, taking layer 1 of a TransitionDrawable,
        // and gives null for any other drawable.
        assertEquals(Color.RED, colour())
        view<View>(R.id.cardView).performClick()
        assertEquals(MyPhoto::class.java.name, started()!!.component!!.className)
        controller.pause().stop()
        // Written while the main activity is stopped, as a save in MyPhoto would be. The card must
        // reload it on resume rather than keep the red bitmap.
        File(begin.filesDir, "myPhoto0.png").outputStream().use {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        controller.restart().resume()
        waitFor("the new photo in it") { colour() == Color.BLUE }
        tap(view(R.id.clearButton))
        // Clear deletes the file at once, before the grid has swapped back to the pick item.
        assertFalse(File(begin.filesDir, "myPhoto0.png").exists())
        waitFor("the pick item again") { begin.findViewById<View>(R.id.pickPhotoLayout) != null && begin.findViewById<View>(R.id.clearButton) == null }
    }
}
