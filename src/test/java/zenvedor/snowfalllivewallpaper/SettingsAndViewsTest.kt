package zenvedor.snowfalllivewallpaper

import android.app.WallpaperInfo
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import android.view.View
import com.badlogic.gdx.backends.android.AndroidGraphics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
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
import zenvedor.gl.GpuStandIn
import zenvedor.snowfalllivewallpaper.activities.Settings
import zenvedor.snowfalllivewallpaper.activities.ShowPreview
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.dialogs.GeneralInfoDialog
import java.time.Duration

/** issue 6: the wallpaper's Settings, the preview's popups and a dialog, driven through their custom views. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class SettingsAndViewsTest {
    private val mode = 1003
    private val prefs get() = PrefsStore.get(Host.context)

    @Before
    fun setUp() {
        Host.reset()
        prefs.currentModeValue = mode
        prefs.loadingActive = false
        PrefsStore.isRoofLightsEnabled = true
        PrefsStore.isTreeLightsEnabled = true
        PrefsStore.isWindowsLightsEnabled = true
        lowerFlags()
    }

    private fun lowerFlags() {
        PrefsStore.adsEnabled = false
        PrefsStore.notifyEnabled = false
        PrefsStore.isLiveWallpaperSet = false
        PrefsStore.eeaConsent = false
        PrefsStore.premiumUnlocked = false
    }

    private val screens = HashMap<View, Canvas>()

    /** Lets [ms] pass a frame at a time, drawing every window as the screen does (Robolectric draws none). */
    private fun frames(ms: Long = 600) = repeat((ms / 16).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        for (root in (views.get(global.getMethod("getInstance").invoke(null)) as List<View>).toList()) {
            if (root.width == 0 || root.height == 0) continue
            root.draw(screens.getOrPut(root) { Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)) })
        }
    }

    /** A finger event given to [v]'s window at [share] of [v]'s width, mid-height. */
    private fun send(v: View, action: Int, share: Float = .5f) {
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val t = SystemClock.uptimeMillis()
        v.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + share * v.width, at[1] + .5f * v.height, 0))
    }

    private fun tap(v: View) {
        send(v, MotionEvent.ACTION_DOWN)
        send(v, MotionEvent.ACTION_UP)
    }

    /** Drags a slider's pill from its middle to [share] of its width and lets go. */
    private fun slide(v: View, share: Float) {
        send(v, MotionEvent.ACTION_DOWN)
        send(v, MotionEvent.ACTION_MOVE, share)
        send(v, MotionEvent.ACTION_UP, share)
    }

    /** Settings as the wallpaper chooser starts it, with one section opened by its header. */
    private fun settings(section: Int): Settings {
        val service = Intent(WallpaperService.SERVICE_INTERFACE).setPackage(Host.context.packageName)
        val wallpaper = WallpaperInfo(Host.context, Host.context.packageManager.queryIntentServices(service, PackageManager.GET_META_DATA).single())
        assertEquals(Settings::class.java.name, wallpaper.settingsActivity)
        val a = Robolectric.buildActivity(Settings::class.java, Intent().setClassName(Host.context, wallpaper.settingsActivity)).setup().get()
        frames()
        a.findViewById<View>(section).performClick()
        frames()
        return a
    }

    @Test
    fun sliderWritesThePicturesOwnValueOnReleaseAndRaisesTheSnowFlag() {
        val a = settings(ViewIds.snowOptions)
        val opacity = a.findViewById<View>(ViewIds.snowOpacity)
        send(opacity, MotionEvent.ACTION_DOWN)
        send(opacity, MotionEvent.ACTION_MOVE, 1f)
        assertEquals(0.8f, prefs.snowOpacity.get(mode), 1e-4f)
        assertFalse(PrefsStore.adsEnabled)
        send(opacity, MotionEvent.ACTION_UP, 1f)
        assertEquals(1f, prefs.snowOpacity.get(mode), 1e-4f)
        assertEquals(0.8f, prefs.snowOpacity.get(mode + 1), 1e-4f)
        assertTrue(PrefsStore.adsEnabled)

        slide(a.findViewById(ViewIds.snowIntensity), 0f)
        assertEquals(70, prefs.snowIntensity.get(mode))
    }

    @Test
    fun lightCheckboxTogglesItsLayerAndRaisesOnlyItsOwnFlag() {
        PrefsStore.isRoofLightsEnabled = false
        val a = settings(ViewIds.lightsOptions)
        assertEquals(View.GONE, a.findViewById<View>(ViewIds.roofLights).visibility)
        tap(a.findViewById(ViewIds.treeLights))
        assertFalse(prefs.treeLayer[mode])
        assertTrue(prefs.treeLayer[mode + 1])
        assertTrue(PrefsStore.eeaConsent)
        assertFalse(PrefsStore.isLiveWallpaperSet || PrefsStore.premiumUnlocked)

        tap(a.findViewById(ViewIds.windowsLights))
        assertFalse(prefs.windowsLayer[mode])
        assertTrue(PrefsStore.premiumUnlocked)
    }

    @Test
    fun melodyIsChosenOnceAndNotWhileAnotherPressRuns() {
        val a = settings(ViewIds.soundOptions)
        val melody = { i: Int -> a.findViewById<View>(listOf(ViewIds.melody0, ViewIds.melody1, ViewIds.melody2, ViewIds.melody3, ViewIds.melody4)[i]) }
        tap(melody(3))
        assertEquals(3, prefs.melody.get())
        assertTrue(PrefsStore.notifyEnabled)
        // melody 3's press is still playing: a tap on another is not taken.
        tap(melody(2))
        frames()
        assertEquals(3, prefs.melody.get())
        // The one already chosen raises nothing.
        PrefsStore.notifyEnabled = false
        tap(melody(3))
        frames()
        assertFalse(PrefsStore.notifyEnabled)
        tap(melody(0))
        assertEquals(0, prefs.melody.get())
        assertTrue(PrefsStore.notifyEnabled)
    }

    @Test
    fun directionButtonActsWhenItsRippleEnds() {
        val a = settings(ViewIds.snowOptions)
        val row = a.findViewById<View>(ViewIds.snowDirection)
        tap(row.findViewById(ViewIds.directionLeft))
        // A second button pressed during the first one's ripple is ignored.
        tap(row.findViewById(ViewIds.directionRight))
        assertEquals(3, prefs.snowDirection.get(mode))
        assertFalse(PrefsStore.adsEnabled)
        frames()
        assertEquals(0, prefs.snowDirection.get(mode))
        assertTrue(PrefsStore.adsEnabled)
    }

    @Test
    fun resetPutsThePicturesOwnDefaultsBackAndFlagsWhatChanged() {
        // The picture's layout gave its own default opacity.
        prefs.snowOpacity.setDefault(0.5f, mode)
        val a = settings(ViewIds.snowOptions)
        slide(a.findViewById(ViewIds.snowOpacity), 1f)
        tap(a.findViewById<View>(ViewIds.snowDirection).findViewById(ViewIds.directionLeft))
        frames()
        a.findViewById<View>(ViewIds.lightsOptions).performClick()
        frames()
        tap(a.findViewById(ViewIds.treeLights))
        assertEquals(1f, prefs.snowOpacity.get(mode), 1e-4f)
        assertEquals(0, prefs.snowDirection.get(mode))
        assertFalse(prefs.treeLayer[mode])
        lowerFlags()

        tap(a.findViewById(ViewIds.resetSettings))
        frames()
        assertEquals(0.5f, prefs.snowOpacity.get(mode), 1e-4f)
        assertEquals(3, prefs.snowDirection.get(mode))
        assertTrue(prefs.treeLayer[mode])
        assertTrue(PrefsStore.adsEnabled && PrefsStore.eeaConsent)
        assertFalse(PrefsStore.isLiveWallpaperSet || PrefsStore.premiumUnlocked)
        // The checkbox shows the value put back: the next tap turns the layer off again.
        tap(a.findViewById(ViewIds.treeLights))
        assertFalse(prefs.treeLayer[mode])
    }

    @Test
    fun photoModeBindsTheMyWallValuesAndHidesTheLights() {
        prefs.loadingActive = true
        val a = settings(ViewIds.snowOptions)
        assertEquals(View.GONE, a.findViewById<View>(ViewIds.lightsOptions).visibility)
        slide(a.findViewById(ViewIds.snowOpacity), 0f)
        tap(a.findViewById<View>(ViewIds.snowDirection).findViewById(ViewIds.directionRight))
        frames()
        assertEquals(0.3f, prefs.snowOpacityMyWall.get(), 1e-4f)
        assertEquals(4, prefs.snowDirectionMyWall.get())
        assertEquals(0.8f, prefs.snowOpacity.get(mode), 1e-4f)

        tap(a.findViewById(ViewIds.resetSettings))
        frames()
        assertEquals(1f, prefs.snowOpacityMyWall.get(), 1e-4f)
        assertEquals(3, prefs.snowDirectionMyWall.get())
    }

    @Test
    fun rateDialogOpensOnlyWhenTheRateButtonsPressHasEnded() {
        val a = settings(ViewIds.soundOptions)
        var rated = false
        GeneralInfoDialog(a).show { rated = true }
        frames()
        val info = ShadowDialog.getLatestDialog()
        val rate = info.findViewById<View>(ViewIds.rateInfoGeneral)
        tap(rate)
        assertSame(info, ShadowDialog.getLatestDialog())
        frames()
        val rating = ShadowDialog.getLatestDialog()
        assertNotSame(info, rating)
        assertTrue(rating.isShowing)

        tap(rating.findViewById(ViewIds.s2))
        frames()
        assertTrue(rated)
        assertEquals(View.GONE, rate.visibility)
        val exit = rating.findViewById<View>(ViewIds.exitRate)
        tap(exit)
        assertTrue(rating.isShowing)
        frames()
        assertFalse(rating.isShowing)
        assertTrue(prefs.rateUsPref.get())
    }

    @Test
    fun previewPopupsChangeThePreviewedPicturesOwnValues() {
        GpuStandIn.loadNatives()
        val intent = Intent(Host.context, ShowPreview::class.java)
            .putExtra("picType", "basic").putExtra("picID", 0).putExtra("name", "Snowy Cabin")
        val preview = Robolectric.buildActivity(ShowPreview::class.java, intent).setup().get()
        GpuStandIn.surface(preview.graphics as AndroidGraphics, 480, 800)
        GpuStandIn.frames(preview.graphics as AndroidGraphics, 2)
        frames()
        val picture = 1000
        fun popup(button: Int): View {
            tap(preview.findViewById(button))
            frames()
            return shadowOf(Host.context as android.app.Application).latestPopupWindow!!.contentView
        }
        tap(preview.findViewById(ViewIds.snow_options))
        frames()

        tap(popup(ViewIds.snow_direction).findViewById(ViewIds.firstDirectionButton))
        frames()
        assertEquals(0, prefs.snowDirection.get(picture))
        assertEquals(3, prefs.snowDirection.get(mode))
        assertTrue(PrefsStore.adsEnabled)

        lowerFlags()
        slide(popup(ViewIds.snow_intensity).findViewById(ViewIds.optionsSpaceBar), 1f)
        assertEquals(900, prefs.snowIntensity.get(picture))
        assertEquals(560, prefs.snowIntensity.get(mode))
        assertTrue(PrefsStore.adsEnabled)

        tap(popup(ViewIds.volume).findViewById(ViewIds.fifthSoundOption))
        assertEquals(4, prefs.melody.get())
        assertTrue(PrefsStore.notifyEnabled)
    }
}
