/*
 * Drives the Settings activity, the live preview's popups, a dialog and single custom views under
 * Robolectric with native graphics, then checks what each touch left in PrefsStore. Every test
 * starts from setUp, which resets Host, selects theme index 1003 as a drawn picture, turns all
 * three light layers on and lowers every settings flag, so a raised flag can only come from that
 * test's own touches. Settings are reached as the wallpaper chooser reaches them, through the
 * service's WallpaperInfo and then a section header click. Many asserts read a value before and
 * after Host.windowFrames, because these buttons act only when their press animation ends, and a
 * tap made while one still runs is dropped.
 */
package zenvedor.snowfalllivewallpaper

import android.app.WallpaperInfo
import android.content.Intent
import android.content.pm.PackageManager
import android.service.wallpaper.WallpaperService
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import com.badlogic.gdx.backends.android.AndroidGraphics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.customs.GenericView
import zenvedor.snowfalllivewallpaper.customs.ImageButtonView
import zenvedor.snowfalllivewallpaper.drawing.SlidePill
import zenvedor.snowfalllivewallpaper.dialogs.GeneralInfoDialog

/** The wallpaper's Settings, the preview's popups and a dialog, driven through their custom views. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class SettingsAndViewsTest {
    /**
     * Theme index every test selects; per-picture values are read here and at mode + 1 to show
     * that only the selected picture's entry changes.
     */
    private val mode = 1003
    /**
     * A getter rather than a stored value, so each access calls PrefsStore.get with whatever
     * Host.context is at that moment.
     */
    private val prefs get() = PrefsStore.get(Host.context)

    @Before
    fun setUp() {
        Host.reset()
        prefs.wallpaperThemeIndex = mode
        prefs.wallpaperIsPhoto = false
        // These three switches live on PrefsStore itself, not on the instance, so they outlive a
        // test and are set again each time; with one false, its checkbox is hidden, as the roof
        // case below shows.
        PrefsStore.isRoofLightsEnabled = true
        PrefsStore.isTreeLightsEnabled = true
        PrefsStore.isWindowsLightsEnabled = true
        // Lowered after the writes above so a flag seen in a test comes only from what that test
        // touched.
        Host.lowerSettingsFlags()
    }

    /** Settings as the wallpaper chooser starts it, with one section opened by its header. */
    private fun settings(section: Int): Settings {
        val service = Intent(WallpaperService.SERVICE_INTERFACE).setPackage(Host.context.packageName)
        // single() fails the test if the package declares no wallpaper service or more than one.
        val wallpaper = WallpaperInfo(Host.context, Host.context.packageManager.queryIntentServices(service, PackageManager.GET_META_DATA).single())
        // The activity built next is the one the manifest names, the same one the chooser would
        // open.
        assertEquals(Settings::class.java.name, wallpaper.settingsActivity)
        val a = Robolectric.buildActivity(Settings::class.java, Intent().setClassName(Host.context, wallpaper.settingsActivity)).setup().get()
        // Frames run before and after the header click, so the activity is laid out and the
        // section open before a test looks up views inside it.
        Host.windowFrames()
        a.findViewById<View>(section).performClick()
        Host.windowFrames()
        return a
    }

    @Test
    fun sliderWritesThePicturesOwnValueOnReleaseAndRaisesTheSnowFlag() {
        val a = settings(ViewIds.snowOptions)
        val opacity = a.findViewById<View>(ViewIds.snowOpacity)
        // A drag moves the slider but writes nothing until ACTION_UP: after the move to x 1 the
        // stored opacity is still 0.8 and the snow flag is down.
        Host.send(opacity, MotionEvent.ACTION_DOWN)
        Host.send(opacity, MotionEvent.ACTION_MOVE, 1f)
        assertEquals(0.8f, prefs.snowOpacity.get(mode), 1e-4f)
        assertFalse(PrefsStore.isSnowOptionsChanged)
        // Release writes 1 only at index mode; mode + 1 keeps 0.8, so the value belongs to the
        // selected picture alone.
        Host.send(opacity, MotionEvent.ACTION_UP, 1f)
        assertEquals(1f, prefs.snowOpacity.get(mode), 1e-4f)
        assertEquals(0.8f, prefs.snowOpacity.get(mode + 1), 1e-4f)
        assertTrue(PrefsStore.isSnowOptionsChanged)

        // A press released at the slider's far left stores 70 as the intensity.
        Host.press(a.findViewById(ViewIds.snowIntensity), toX = 0f)
        assertEquals(70, prefs.snowIntensity.get(mode))
    }

    @Test
    fun lightCheckboxTogglesItsLayerAndRaisesOnlyItsOwnFlag() {
        // Set before Settings opens, so the roof checkbox is gone while tree and windows remain.
        PrefsStore.isRoofLightsEnabled = false
        val a = settings(ViewIds.lightsOptions)
        assertEquals(View.GONE, a.findViewById<View>(ViewIds.roofLights).visibility)
        // One tap turns the tree layer off at mode only and raises the tree flag alone.
        Host.press(a.findViewById(ViewIds.treeLights))
        assertFalse(prefs.treeLayer[mode])
        assertTrue(prefs.treeLayer[mode + 1])
        assertTrue(PrefsStore.isTreeLightsChanged)
        assertFalse(PrefsStore.isRoofLightsChanged || PrefsStore.isWindowsLightsChanged)

        Host.press(a.findViewById(ViewIds.windowsLights))
        assertFalse(prefs.windowsLayer[mode])
        assertTrue(PrefsStore.isWindowsLightsChanged)
    }

    @Test
    fun melodyIsChosenOnceAndNotWhileAnotherPressRuns() {
        val a = settings(ViewIds.soundOptions)
        // Maps 0 to 4 onto the five melody rows so they can be pressed by number.
        val melody = { i: Int -> a.findViewById<View>(listOf(ViewIds.melody0, ViewIds.melody1, ViewIds.melody2, ViewIds.melody3, ViewIds.melody4)[i]) }
        Host.press(melody(3))
        assertEquals(3, prefs.melody.get())
        assertTrue(PrefsStore.isMelodyChanged)
        // melody 3's press is still playing: a tap on another is not taken.
        Host.press(melody(2))
        // Once frames let melody 3's press end, the stored melody is still 3: the tap on 2 was
        // dropped, not queued.
        Host.windowFrames()
        assertEquals(3, prefs.melody.get())
        // The one already chosen raises nothing.
        PrefsStore.isMelodyChanged = false
        Host.press(melody(3))
        Host.windowFrames()
        assertFalse(PrefsStore.isMelodyChanged)
        // No press runs now, so melody 0 is taken and the flag rises again.
        Host.press(melody(0))
        assertEquals(0, prefs.melody.get())
        assertTrue(PrefsStore.isMelodyChanged)
    }

    @Test
    fun directionButtonActsWhenItsRippleEnds() {
        val a = settings(ViewIds.snowOptions)
        val row = a.findViewById<View>(ViewIds.snowDirection)
        Host.press(row.findViewById(ViewIds.directionLeft))
        // A second button pressed during the first one's ripple is ignored.
        Host.press(row.findViewById(ViewIds.directionRight))
        // Until frames run, left's ripple has not ended: direction is still 3 and no flag is up.
        assertEquals(3, prefs.snowDirection.get(mode))
        assertFalse(PrefsStore.isSnowOptionsChanged)
        Host.windowFrames()
        // After the ripple, left's press stores 0; right's tap, which in photo mode stores 4, left
        // no trace.
        assertEquals(0, prefs.snowDirection.get(mode))
        assertTrue(PrefsStore.isSnowOptionsChanged)
    }

    @Test
    fun resetPutsThePicturesOwnDefaultsBackAndFlagsWhatChanged() {
        // The picture's layout gave its own default opacity.
        prefs.snowOpacity.setDefault(0.5f, mode)
        val a = settings(ViewIds.snowOptions)
        // Three values moved off their defaults: opacity to 1, direction to 0 and the tree layer
        // off; the flags are then lowered so reset's own flags can be told apart.
        Host.press(a.findViewById(ViewIds.snowOpacity), toX = 1f)
        Host.press(a.findViewById<View>(ViewIds.snowDirection).findViewById(ViewIds.directionLeft))
        Host.windowFrames()
        a.findViewById<View>(ViewIds.lightsOptions).performClick()
        Host.windowFrames()
        Host.press(a.findViewById(ViewIds.treeLights))
        assertEquals(1f, prefs.snowOpacity.get(mode), 1e-4f)
        assertEquals(0, prefs.snowDirection.get(mode))
        assertFalse(prefs.treeLayer[mode])
        Host.lowerSettingsFlags()

        // Reset acts when its press ends, hence the frames; opacity returns to the 0.5 set for
        // this picture, not to the 0.8 other pictures show.
        Host.press(a.findViewById(ViewIds.resetSettings))
        Host.windowFrames()
        assertEquals(0.5f, prefs.snowOpacity.get(mode), 1e-4f)
        assertEquals(3, prefs.snowDirection.get(mode))
        assertTrue(prefs.treeLayer[mode])
        // Only the groups reset changed raise flags; roof and windows, never touched, stay down.
        assertTrue(PrefsStore.isSnowOptionsChanged && PrefsStore.isTreeLightsChanged)
        assertFalse(PrefsStore.isRoofLightsChanged || PrefsStore.isWindowsLightsChanged)
        // The checkbox shows the value put back: the next tap turns the layer off again.
        Host.press(a.findViewById(ViewIds.treeLights))
        assertFalse(prefs.treeLayer[mode])
    }

    @Test
    fun photoModeBindsTheMyWallValuesAndHidesTheLights() {
        // In photo mode the controls write the MyWall values, which have no index, and the lights
        // section is hidden.
        prefs.wallpaperIsPhoto = true
        val a = settings(ViewIds.snowOptions)
        assertEquals(View.GONE, a.findViewById<View>(ViewIds.lightsOptions).visibility)
        // x 0 stores 0.3 and right stores 4 in the MyWall values, while snowOpacity at mode keeps
        // 0.8.
        Host.press(a.findViewById(ViewIds.snowOpacity), toX = 0f)
        Host.press(a.findViewById<View>(ViewIds.snowDirection).findViewById(ViewIds.directionRight))
        Host.windowFrames()
        assertEquals(0.3f, prefs.snowOpacityMyWall.get(), 1e-4f)
        assertEquals(4, prefs.snowDirectionMyWall.get())
        assertEquals(0.8f, prefs.snowOpacity.get(mode), 1e-4f)

        Host.press(a.findViewById(ViewIds.resetSettings))
        Host.windowFrames()
        // Reset in photo mode puts back 1 and 3 in the MyWall values.
        assertEquals(1f, prefs.snowOpacityMyWall.get(), 1e-4f)
        assertEquals(3, prefs.snowDirectionMyWall.get())
    }

    @Test
    fun rateDialogOpensOnlyWhenTheRateButtonsPressHasEnded() {
        val a = settings(ViewIds.soundOptions)
        var rated = false
        // The lambda given to show sets rated, which is checked after a star in the rating dialog
        // is pressed.
        GeneralInfoDialog(a).show { rated = true }
        Host.windowFrames()
        val info = ShadowDialog.getLatestDialog()
        val rate = info.findViewById<View>(ViewIds.rateInfoGeneral)
        Host.press(rate)
        // Right after the press the info dialog is still the latest; the rating dialog appears
        // only once frames let the press end.
        assertSame(info, ShadowDialog.getLatestDialog())
        Host.windowFrames()
        val rating = ShadowDialog.getLatestDialog()
        assertNotSame(info, rating)
        assertTrue(rating.isShowing)

        Host.press(rating.findViewById(ViewIds.s2))
        Host.windowFrames()
        // Choosing a star runs the show callback and hides the info dialog's rate button.
        assertTrue(rated)
        assertEquals(View.GONE, rate.visibility)
        val exit = rating.findViewById<View>(ViewIds.exitRate)
        Host.press(exit)
        // Exit also waits for its press to end before dismissing, and then rateUsClicked is stored
        // as true.
        assertTrue(rating.isShowing)
        Host.windowFrames()
        assertFalse(rating.isShowing)
        assertTrue(prefs.rateUsClicked.get())
    }

    @Test
    fun previewPopupsChangeThePreviewedPicturesOwnValues() {
        GpuStandIn.loadNatives()
        val preview = Host.preview("basic", 0, "Snowy Cabin")
        // The preview's AndroidGraphics gets a 480 by 800 surface and two frames through
        // GpuStandIn before any button is pressed.
        GpuStandIn.surface(preview.graphics as AndroidGraphics, 480, 800)
        GpuStandIn.frames(preview.graphics as AndroidGraphics, 2)
        Host.windowFrames()
        // Index the preview of Snowy Cabin, position 0 in the basic list, writes to; mode must
        // stay untouched.
        val picture = 1000
        // Presses a button, lets its press end, and returns the content of the popup window the
        // application showed last.
        fun popup(button: Int): View {
            Host.press(preview.findViewById(button))
            Host.windowFrames()
            return shadowOf(Host.context as android.app.Application).latestPopupWindow!!.contentView
        }
        Host.press(preview.findViewById(ViewIds.snow_options))
        Host.windowFrames()

        Host.press(popup(ViewIds.snow_direction).findViewById(ViewIds.firstDirectionButton))
        Host.windowFrames()
        // Direction 0 is written for the previewed picture while mode keeps 3.
        assertEquals(0, prefs.snowDirection.get(picture))
        assertEquals(3, prefs.snowDirection.get(mode))
        assertTrue(PrefsStore.isSnowOptionsChanged)

        Host.lowerSettingsFlags()
        Host.press(popup(ViewIds.snow_intensity).findViewById(ViewIds.optionsSpaceBar), toX = 1f)
        // Intensity's bar released at x 1 stores 900 for the previewed picture; mode keeps 560.
        assertEquals(900, prefs.snowIntensity.get(picture))
        assertEquals(560, prefs.snowIntensity.get(mode))
        assertTrue(PrefsStore.isSnowOptionsChanged)

        Host.press(popup(ViewIds.volume).findViewById(ViewIds.fifthSoundOption))
        // The melody has no index: the fifth option stores 4 for every picture.
        assertEquals(4, prefs.melody.get())
        assertTrue(PrefsStore.isMelodyChanged)
    }

    @Test
    fun aButtonTurnedOffStaysOffAfterItsRippleAndAnIconKeepsItsTint() {
        // A button turned off by setStateOff after one draw: twenty further draws bring back
        // neither ripple nor active state.
        val later = GenericView(Host.context).apply { text = "Later" }
        Host.picture(later, 300, 100)
        later.setStateOff(true) // as the update dialog's "later" answers a tap
        repeat(20) { Host.picture(later, 300, 100) }
        assertFalse(later.isRippling || later.active)

        fun star() = ImageButtonView(Host.context).apply { sizeInside = 1f; setImageResource(R.drawable.ic_star) }
        // Two stars built alike; only the first gets the tint, so the second's centre pixel shows
        // the untinted icon.
        val (first, second) = star() to star()
        first.setTintResource(R.color.rateUsActive) // as the rate dialog lights the first star of two
        val tint = Host.context.getColor(R.color.rateUsActive)
        assertEquals(tint, Host.picture(first, 100, 100).getPixel(50, 50))
        assertEquals(tint, Host.picture(first, 120, 100).getPixel(60, 50)) // laid out anew, its icon rebuilt
        assertNotEquals(tint, Host.picture(second, 100, 100).getPixel(50, 50))
    }

    @Test
    fun aSlidingPillEndsAtItsTargetWithItsFillAndShadow() {
        val view = View(Host.context)
        // A 20 by 20 pill at x whose target rect starts as a copy of its own, with two colours, a
        // shadow image and four shadow values.
        fun pill(x: Float) = RectF(x, 0f, x + 20f, 20f).let {
            SlidePill(view, it, RectF(it), intArrayOf(R.color.brightButtons, R.color.darkButtons), "drawables/pill_shadow.png", floatArrayOf(.5f, .5f, .8f, .8f))
        }
        val pill = pill(0f)
        var ended = 0
        // Sets the target, then runs 40 animation steps, each given a callback that counts ends.
        fun slideTo(x: Float) {
            pill.getTargetRect().set(x, 0f, x + 20f, 20f)
            pill.setAnimating(true)
            repeat(40) { pill.animate(view) { ended++ } }
        }
        slideTo(0f) // already there
        // With the target equal to the current rect, the end callback runs once, not once per
        // step, and the pill stops animating.
        assertEquals(1 to false, ended to pill.isAnimating())
        slideTo(100f)
        // From 0 to 100 the end is reached within 40 steps and counted once; the shadow ends
        // centred at 110, the middle of 100 to 120.
        assertEquals(2, ended)
        assertEquals(110f, pill.field<Any>("shadow").field<RectF>("bounds").centerX())
        // Its fill as a pill placed there at once has it.
        fun look(p: SlidePill) = Bitmap.createBitmap(140, 20, Bitmap.Config.ARGB_8888).also { p.setShadowVisible(false); p.draw(Canvas(it)) }
        assertEquals(look(pill(100f)).getPixel(110, 10), look(pill).getPixel(110, 10))
    }
}
