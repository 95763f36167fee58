/*
 * Checks that PrefsStore values written by one part of the app are read alike by the others:
 * billing state by the start screen, AdManager and BillingManager, server data through
 * WallpaperServer's parsing, exit choices through decideAdMode, and the Settings flags by the
 * running wallpaper's next frame. Each test resets Host and lowers the settings flags first, and
 * tearDown stops ContentServer so a server started in one test does not answer the next. Tests
 * that fetch over HTTP wait in real time with Host.waitFor, since answers arrive on other threads.
 */
package zenvedor.snowfalllivewallpaper

import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import zenvedor.gl.GpuStandIn
import zenvedor.server.ContentServer
import zenvedor.snowfalllivewallpaper.activities.ConsentHelper
import zenvedor.snowfalllivewallpaper.activities.Settings
import zenvedor.snowfalllivewallpaper.core.AdManager
import zenvedor.snowfalllivewallpaper.core.BillingManager
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.core.WallpaperServer
import zenvedor.snowfalllivewallpaper.wallengine.WallpaperEngine

/** PrefsStore's state as its writers and readers share it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [ShadowWallpaperEngine::class])
class SharedStateTest {
    /**
     * A getter, so each access calls PrefsStore.get with the current Host.context.
     */
    private val prefs get() = PrefsStore.get(Host.context)

    @Before
    fun setUp() {
        Host.reset()
        Host.lowerSettingsFlags()
    }

    @After
    fun tearDown() = ContentServer.stop()

    @Test
    fun purchaseStateIsReadAlikeByBeginAdManagerBillingManagerAndMainFragment() {
        Host.startServer()
        // The server runs and consent is set before launch, so the start screen reads both while
        // it settles.
        ConsentInformation.getInstance(Host.context).consentStatus = ConsentStatus.PERSONALIZED
        val begin = Host.launch().get() as FragmentActivity
        Host.settle()
        // Unpaid, as BillingManager stored it: MainFragment's ad-free button offers the purchase.
        assertEquals(prefs.levelThree, prefs.billingState.get())
        Host.tap(begin.findViewById(ViewIds.adFreeMain))
        val offer = ShadowDialog.getLatestDialog()
        assertTrue(offer.isShowing)
        offer.dismiss()

        prefs.billingState.set(prefs.levelTwo) // as BillingManager stores an acknowledged purchase
        Host.tap(begin.findViewById(ViewIds.adFreeMain))
        // With the purchased level stored, the same button opens nothing new: the latest dialog is
        // still the dismissed offer.
        assertTrue(ShadowDialog.getLatestDialog() === offer && !offer.isShowing)
        var premium = false
        // BillingManager calls its first callback during construction, from the stored level
        // alone.
        BillingManager(begin, { premium = true }, {}, {})
        assertTrue(premium)
        val count = prefs.openedPicTimes.get()
        // For a paid app the interstitial counter does not advance and the banner callback must
        // never run; settling gives either a chance to happen.
        AdManager.get(Host.context).run {
            countAndShowInterstitial()
            showBanner(begin) { fail("a banner for a purchased app") }
        }
        Host.settle(200)
        assertEquals(count, prefs.openedPicTimes.get())
        // The restart result swaps fragments: pics is shown and main is gone.
        begin.supportFragmentManager.setFragmentResult("requestKey", bundleOf("bundleKey" to "onRestartApp"))
        Host.settle()
        assertNotNull(begin.supportFragmentManager.findFragmentByTag("pics"))
        assertNull(begin.supportFragmentManager.findFragmentByTag("main"))
    }

    @Test
    fun statisticsFromTheServerAreParsedAndABadPayloadIsBlanked() {
        val base = Host.startServer()
        // Records are edited before the fetch: a likes entry gets a serverManagement value and two
        // pictures get download counts as strings.
        ContentServer.record(1)!!.getJSONObject("likes").put("serverManagement", "byLatency")
        ContentServer.record(1001)!!.put("downloads", "99")
        ContentServer.record(2001)!!.put("downloads", "31")
        fun fetch() {
            var answered = false
            WallpaperServer(Host.context).fetchAppData("0", { answered = true }, { fail("no answer") })
            Host.waitFor("the server's answer", 600) { answered } // the server answers in real time
            assertTrue(answered)
        }
        fetch()
        // The server that answered first is the one pictures come from.
        assertEquals(base + "appsData/snowfall/items/v0/previews/", prefs.serverPreviewPath.get())
        assertEquals(base + "appsData/snowfall/items/v0/pics/", prefs.serverPicPath.get())
        with(prefs.storeInfo) {
            assertEquals(listOf("Zenvedor", "zenvedor.promo", "280.0", "230.0"), listOf(storeName, packageApp, "$width", "$height"))
            assertTrue(onlyForPersonal && !exceptForPersonal)
        }
        // Both lists are stored id 1 first, then 0, with the names the server's records carry.
        assertEquals(listOf(1 to "Winter Street", 0 to "Snowy Cabin"), prefs.basicPics.map { it.id to it.name })
        assertEquals(listOf(1 to "Mountain Lodge", 0 to "Frozen Lake"), prefs.premiumPics.map { it.id to it.name })
        assertEquals(listOf(2, 2), listOf(prefs.basicPicNr.get(), prefs.premiumPicNr.get()))
        assertEquals("56", prefs.updateConfig.getString("versionToCheck"))

        ContentServer.record(1000)!!.put("name", "Snowy Cabin") // no " - Category"
        fetch()
        // With a name in that form the statistics payload is dropped and a single space stored in
        // its place.
        assertEquals(" ", prefs.statistics.get())
    }

    @Test
    fun oneServersErrorAnswerWaitsForTheOthers() {
        // The first server answers at once with the error flag, the second a little later with its data.
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex ->
                val good = ex.requestURI.path.startsWith("/good/")
                if (good) Thread.sleep(300)
                val body = JSONObject().put("error", !good).put("message", JSONArray()).toString().toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.write(body)
                ex.close()
            }
            start()
        }
        val base = "http://127.0.0.1:${http.address.port}/"
        val server = WallpaperServer(Host.context)
        // serverUrls is private, so reflection puts in the two test urls, bad first.
        WallpaperServer::class.java.getDeclaredField("serverUrls").apply { isAccessible = true }.set(server, arrayOf(base + "bad/", base + "good/"))
        val calls = ArrayList<String>()
        server.fetchAppData("0", { calls += "complete" }, { calls += "error" })
        // Only complete is recorded: the early error does not end the fetch while another server
        // can still answer, and the good one is stored as first responding.
        Host.waitFor("the second server's answer", 600) { "complete" in calls }
        http.stop(0)
        assertEquals(listOf("complete"), calls)
        assertEquals(base + "good/", prefs.firstRespondingServer.get())
    }

    @Test
    fun decideAdModeAnswersRateDialogPromoOrPlainBack() {
        val p = prefs
        // With nothing set, exit is a plain back.
        assertEquals(p.exitPlainBack, p.decideAdMode())
        p.offerRatingOnExit = true // a wallpaper was set: ask for a rating on exit
        assertEquals(p.exitRateDialog, p.decideAdMode())
        p.rateUsClicked.set(true)
        // Once rated, the rating dialog is not offered again.
        assertEquals(p.exitPlainBack, p.decideAdMode())

        // A promo whose picture is saved: a new one at once, then on every other start until clicked.
        p.storeInfo.linkPic = "promo"
        p.storeInfo.active = true
        assertEquals(p.exitHomeAds, p.decideAdMode())
        assertEquals(p.exitPlainBack, p.decideAdMode())
        p.appStartCount.set(2)
        assertEquals(p.exitHomeAds, p.decideAdMode())
        p.homeAdsClicked.set(true)
        assertEquals(p.exitPlainBack, p.decideAdMode())

        // A new promo's link that comes before its picture is saved is still new once the picture is there.
        p.storeInfo.linkPic = "promo 2"
        // An inactive promo means its picture is not saved yet: plain back, and the click state is
        // left as it was until it is saved.
        p.storeInfo.active = false
        assertEquals(p.exitPlainBack, p.decideAdMode())
        p.storeInfo.active = true
        assertEquals(p.exitHomeAds, p.decideAdMode())
        // Reaching the new link cleared the click recorded for the previous promo.
        assertFalse(p.homeAdsClicked.get())
    }

    @Test
    fun eachChangeMadeInSettingsIsSeenByTheRunningWallpapersNextFrame() {
        GpuStandIn.loadNatives()
        // The wallpaper runs before Settings opens, so each change reaches a live renderer.
        val renderer = Host.startWallpaper(2)
        val settings = Robolectric.buildActivity(Settings::class.java).setup().get()
        Host.settle(600) // a section header takes no click in the first 500 ms of the clock
        // Opens a section header and lets 300 ms pass before the control inside it is looked up.
        fun control(section: Int, id: Int): View {
            settings.findViewById<View>(section).performClick()
            Host.settle(300)
            return settings.findViewById(id)
        }
        // The tap must raise the flag, one drawn frame must lower it, and the effect is read only
        // after that frame.
        fun <T> seen(flag: () -> Boolean, effect: () -> T): T {
            assertTrue(flag())
            Host.drawFrames(1)
            assertFalse(flag())
            return effect()
        }
        val snow = renderer.field<Any>("snow")
        // The flake total is the sum of the snow object's counts, read by reflection.
        val flakes = { snow.field<IntArray>("counts").sum() }
        val before = flakes()
        // Intensity released at x 0 leaves fewer flakes once a frame has read the flag.
        Host.tap(control(ViewIds.snowOptions, ViewIds.snowIntensity), 0f)
        assertTrue(seen({ PrefsStore.isSnowOptionsChanged }, flakes) < before)

        val roof = renderer.field<Any>("roof")
        val tree = renderer.field<Any>("tree")
        val windows = renderer.field<List<Any>>("windows")
        assertTrue(roof.field<Boolean>("ready") && tree.field("ready") && windows.all { it.field("visible") })
        // Each checkbox switches off its own layer on the next frame: roof and tree no longer
        // ready, no window visible.
        Host.tap(control(ViewIds.lightsOptions, ViewIds.roofLights))
        assertFalse(seen({ PrefsStore.isRoofLightsChanged }) { roof.field<Boolean>("ready") })
        Host.tap(settings.findViewById(ViewIds.treeLights))
        assertFalse(seen({ PrefsStore.isTreeLightsChanged }) { tree.field<Boolean>("ready") })
        Host.tap(settings.findViewById(ViewIds.windowsLights))
        assertFalse(seen({ PrefsStore.isWindowsLightsChanged }) { windows.any { it.field("visible") } })

        val engine = WallpaperEngine.get(Host.context)
        Host.tap(control(ViewIds.soundOptions, ViewIds.melody2))
        // A melody change moves the engine's state to stateLoadMusic on the next frame.
        assertEquals(engine.field<Int>("stateLoadMusic"), seen({ PrefsStore.isMelodyChanged }) { engine.field<Int>("state") })
    }

    @Test
    fun interstitialCounterLeavesTheConsentStateAlone() {
        val p = prefs
        p.eeaCitizen.set(p.inEeaOrUnknown) // in the EEA, consent not yet given
        val consent = ConsentHelper(Host.context)
        assertTrue(consent.isConsentUnknown())
        val ads = AdManager.get(Host.context)
        // Each call gets 100 ms to act; the counter rises by one per call, four in all.
        repeat(4) {
            ads.countAndShowInterstitial()
            Host.settle(100)
        }
        assertEquals(4, p.openedPicTimes.get())
        // Neither eeaCitizen nor the consent status is changed by the counting.
        assertEquals(p.inEeaOrUnknown, p.eeaCitizen.get())
        assertTrue(consent.isConsentUnknown())
    }
}
