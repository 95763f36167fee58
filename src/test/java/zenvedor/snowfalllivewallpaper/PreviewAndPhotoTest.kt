/*
 * Drives ShowPreview, MyPhoto and PhotoCropperActivity end to end, with GpuStandIn playing the GL
 * thread. Frames are drawn by GpuStandIn.frames once an activity's AndroidGraphics has been given
 * a surface, and the renderer's private state and scene are read by reflection. Self-drawn
 * controls are tapped through Host, and the tests check what Set, the cropper and PhotoCanvas
 * store, save or draw. setUp clears the singletons and lowers the flags kept on PreviewState and
 * PrefsStore themselves, so each test starts with no preview running and no option change pending.
 */
package zenvedor.snowfalllivewallpaper

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import android.widget.TextView
import com.badlogic.gdx.backends.android.AndroidApplication
import com.badlogic.gdx.backends.android.AndroidGraphics
import com.badlogic.gdx.graphics.g2d.Sprite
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
import zenvedor.gl.GpuStandIn
import zenvedor.server.ContentServer
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.core.PreviewState
import zenvedor.snowfalllivewallpaper.customs.SpaceBarView
import zenvedor.snowfalllivewallpaper.decoders.SnowConfig
import zenvedor.snowfalllivewallpaper.mywallpaper.MyPhoto
import zenvedor.snowfalllivewallpaper.simpleimagepick.ColorPickerView
import zenvedor.snowfalllivewallpaper.simpleimagepick.PhotoCanvas
import zenvedor.snowfalllivewallpaper.simpleimagepick.PhotoCropperActivity
import zenvedor.snowfalllivewallpaper.wallengine.PictureRenderer
import java.io.File

/** A picture's preview with its options and "Set"; the user's photo picked, fitted, saved and drawn. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class PreviewAndPhotoTest {
    /**
     * A getter, not a stored value: each read fetches the instance that is current after
     * Host.reset.
     */
    private val prefs get() = PrefsStore.get(Host.context)

    @Before
    fun setUp() {
        Host.reset()
        // Activities are display contexts, as on a device (MyPhoto reads its display).
        System.setProperty("robolectric.createActivityContexts", "true")
        // Runs before any activity of the test is built.
        GpuStandIn.loadNatives()
        // These flags live on PreviewState and PrefsStore themselves, which Host.reset doesn't
        // clear, so each one is lowered here.
        PreviewState.activityAlive = false
        PreviewState.isStarting = false
        PreviewState.previewMode = false
        PreviewState.launchingPreview = false
        PrefsStore.wallpaperChosen = false
        PrefsStore.isSnowOptionsChanged = false
        PrefsStore.isWindowsLightsChanged = false
    }

    @After
    fun tearDown() = ContentServer.stop()

    private fun gl(app: AndroidApplication) = app.graphics as AndroidGraphics

    /** Plays a view's animation to its end, as the frames the window draws would. */
    private fun playAnimation(v: View) {
        // The first getTransformation starts the animation at the current time; the second, 400 ms
        // of looper time later, reaches its end only if it lasts no longer than that.
        repeat(2) {
            v.animation!!.getTransformation(AnimationUtils.currentAnimationTimeMillis(), Transformation())
            Host.settle(400)
        }
    }

    /**
     * Compares the renderer's private state with its private field named by state; for example,
     * isIn("stateRender") compares fields state and stateRender.
     */
    private fun PictureRenderer.isIn(state: String) = field<Int>("state") == field<Int>(state)

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun basicPictureIsDrawnWithSnowAndLightsItsOptionsReachTheNextFrameAndSetChoosesIt() {
        // Settled before the GL surface is given, so the preview's start has run.
        val preview = Host.preview("basic", 0, "Snowy Cabin").also { Host.settle(200) }
        GpuStandIn.surface(gl(preview), 480, 800)
        GpuStandIn.frames(gl(preview), 2)
        val renderer = preview.applicationListener as PictureRenderer
        assertTrue(renderer.isIn("stateRender"))
        // 1000 is also the key the per-picture prefs are read with below, in windowsLayer[1000]
        // and snowSize.get(1000).
        assertEquals(1000, renderer.field<SnowConfig>("config").themeIndex)
        assertNotNull(renderer.field<Any?>("snow"))
        // A lambda, so each call reads the renderer's windows again after later frames.
        val windows = { renderer.field<List<Any>>("windows").map { it.field<Boolean>("visible") } }
        assertEquals(listOf(true, true), windows())
        // The layout's light names reach the three light buttons.
        assertEquals(listOf("Glow", "Decor", "Windows"), listOf(R.id.roofLightsText, R.id.treeLightsText, R.id.windowLightsText).map { text(preview, it) })

        Host.tap(preview.findViewById(R.id.lights_options))
        Host.tap(preview.findViewById(R.id.windowLights))
        // The stored option changes as soon as it is tapped, but the renderer's windows change
        // only once the next frame is drawn.
        assertFalse(prefs.windowsLayer[1000])
        GpuStandIn.frames(gl(preview), 1)
        assertEquals(listOf(false, false), windows())

        Host.tap(preview.findViewById(R.id.snow_options))
        Host.tap(preview.findViewById(R.id.snowSize))
        // The size bar lives in a popup window; Robolectric's application shadow returns the
        // latest popup shown.
        val bar = shadowOf(Host.context as android.app.Application).latestPopupWindow!!.contentView.findViewById<SpaceBarView>(R.id.optionsSpaceBar)
        val size = prefs.snowSize.get(1000)
        // Drawn first so the bar has its touch areas; a press at 90% of its width must raise the
        // stored size.
        Host.draw(bar)
        Host.press(bar, .9f, .68f, viaWindow = false)
        assertTrue(prefs.snowSize.get(1000) > size)
        // Cloned because the renderer may update the same array in place; then every flake's size
        // must have grown after one frame.
        val sizes = renderer.field<Any>("snow").field<FloatArray>("sizes").clone()
        GpuStandIn.frames(gl(preview), 1)
        val now = renderer.field<Any>("snow").field<FloatArray>("sizes")
        assertTrue("snow sizes ${sizes.toList()} -> ${now.toList()}", now.indices.all { now[it] > sizes[it] })

        // Another picture is stored first, so the assertion shows that Set wrote basic and 0.
        prefs.picType.set("premium")
        prefs.picIds.set(1)
        Host.tap(preview.findViewById(R.id.showPreviewSet))
        assertEquals("basic" to 0, prefs.picType.get() to prefs.picIds.get())
        assertTrue(PrefsStore.wallpaperChosen)
        // Set starts the system's live wallpaper chooser for a result, with LwLauncher as the
        // component to show.
        val chooser = shadowOf(preview).nextStartedActivityForResult!!.intent
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", chooser.action)
        @Suppress("DEPRECATION")
        val shown = chooser.getParcelableExtra<ComponentName>("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT")!!
        assertEquals(LwLauncher::class.java.name, shown.className)
        assertEquals(Activity.RESULT_OK, shadowOf(preview).resultCode)
    }

    @Test
    fun premiumPreviewDrawsThePacketFromTheServerOrTheNoInternetImage() {
        val base = Host.startServer()
        // The packet address is the server's base plus this path; it is stored before the preview
        // starts.
        prefs.serverPicPath.set(base + "appsData/snowfall/items/v0/pics/")
        val preview = Host.preview("premium", 1, "Mountain Lodge").also { Host.settle(200) }
        val renderer = preview.applicationListener as PictureRenderer
        GpuStandIn.surface(gl(preview), 480, 800)
        // Each wait tick draws a frame and then reads the state, while the download runs on its
        // own thread.
        Host.waitFor("the premium picture drawn") { GpuStandIn.frames(gl(preview), 1); renderer.isIn("stateRender") }
        assertEquals(2001, renderer.field<SnowConfig>("config").themeIndex)
        // The downloaded packet is kept in the file packetFile gives for this context.
        assertTrue(PictureRenderer.packetFile(preview).length() > 0)
        // Its layout has no tree lights: that button goes, the others are named.
        assertEquals(View.GONE, preview.findViewById<View>(R.id.treeLights).visibility)
        assertEquals("Decor" to "Windows", text(preview, R.id.roofLightsText) to text(preview, R.id.windowLightsText))

        // packetFile takes only a context, so the earlier packet's file is deleted to leave none
        // on disk before the failing download.
        PictureRenderer.packetFile(preview).delete()
        ContentServer.down = true
        val failed = Host.preview("premium", 0, "Frozen Lake").also { Host.settle(200) }
        val failedRenderer = failed.applicationListener as PictureRenderer
        GpuStandIn.surface(gl(failed), 480, 800)
        // packetPending turns false when the download ends, whether it failed or not; two more
        // frames are drawn before the state is checked.
        Host.waitFor("the download's end") { GpuStandIn.frames(gl(failed), 1); !failedRenderer.packetPending }
        GpuStandIn.frames(gl(failed), 2)
        assertTrue(failedRenderer.isIn("stateNoInternet"))
        // A failed download keeps the preview open and writes no packet file.
        assertFalse(failed.isFinishing)
        assertFalse(PictureRenderer.packetFile(failed).exists())
    }

    /** An image file as the system picker would hand it over: red left half, blue right half. */
    private fun pickedImage(): Uri {
        val b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        // A 300x200 image: blue everywhere, then red over the left 150 columns once the clip is
        // set.
        Canvas(b).apply { drawColor(Color.BLUE); clipRect(0, 0, 150, 200); drawColor(Color.RED) }
        val file = File(Host.context.cacheDir, "picked.png")
        file.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun cropper(intent: Intent, result: Int, data: Intent?): PhotoCropperActivity {
        val cropper = Robolectric.buildActivity(PhotoCropperActivity::class.java, intent).setup().get()
        // The cropper asks for a picture with GET_CONTENT as soon as it starts; the answer is
        // handed straight back to it.
        val ask = shadowOf(cropper).nextStartedActivityForResult!!.intent
        assertEquals(Intent.ACTION_GET_CONTENT, ask.action)
        shadowOf(cropper).receiveResult(ask, result, data)
        Host.settle(200)
        return cropper
    }

    @Test
    fun photoPickedTurnedGivenABackgroundAndSavedIsDrawnByMyPhoto() {
        // Reads its display through the activity contexts enabled in setUp.
        val myPhoto = Robolectric.buildActivity(MyPhoto::class.java).setup().get()
        Host.settle(200)
        GpuStandIn.surface(gl(myPhoto), 480, 800)
        GpuStandIn.frames(gl(myPhoto), 2)
        Host.tap(myPhoto.findViewById(R.id.myWallpaperSet)) // "Select"
        val pick = shadowOf(myPhoto).nextStartedActivityForResult!!
        // "Select" starts the cropper for a result.
        assertEquals(PhotoCropperActivity::class.java.name, pick.intent.component!!.className)

        val cropper = cropper(pick.intent, Activity.RESULT_OK, Intent().setData(pickedImage()))
        val canvas = cropper.findViewById<PhotoCanvas>(R.id.pickedPhoto)
        repeat(2) { Host.draw(canvas) } // the first draw fits the photo
        // Turns the photo; 40 frames 20 ms apart give the turn 800 ms of looper time.
        cropper.findViewById<View>(R.id.rotatePicker).performClick()
        repeat(40) { Host.draw(canvas); Host.settle(20) }
        cropper.findViewById<View>(R.id.backgroundPicker).performClick()
        val choices = cropper.findViewById<View>(R.id.dialogPickerBackground)
        playAnimation(choices) // the bar slides in
        // Drawn so the swatches have touch areas; the press falls at 1.5/9 of the width, the
        // middle of its second ninth.
        Host.draw(choices)
        Host.press(choices, 1.5f / 9, viaWindow = false) // the second swatch: black
        val drawnOn = mutableSetOf<Thread>() // the photo is drawn for saving as shown, on the UI thread
        // An overlay that records the thread it is drawn on; the save must draw the photo on the
        // calling thread alone.
        canvas.overlay.add(object : ColorDrawable() { override fun draw(c: Canvas) { drawnOn.add(Thread.currentThread()) } })
        cropper.findViewById<View>(R.id.savePicker).performClick()
        // The cropper finishes once the photo is written.
        Host.waitFor("the photo saved") { cropper.isFinishing }
        assertEquals(setOf(Thread.currentThread()), drawnOn)
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).resultCode)

        // The photo is saved as myPhoto0.png in the app's files folder.
        val saved = BitmapFactory.decodeFile(File(cropper.filesDir, "myPhoto0.png").path)
        val (w, h) = saved.width to saved.height
        fun at(x: Int, y: Int) = saved.getPixel(x, y).let { Triple(Color.red(it), Color.green(it), Color.blue(it)) }
        // A corner pixel shows the black background chosen.
        assertEquals(Triple(0, 0, 0), at(2, 2))
        // Turned a quarter anticlockwise: the right (blue) half above the middle, the left (red) below.
        assertEquals(Triple(0, 0, 255), at(w / 2, h / 2 - w / 4))
        // The two points lie a quarter of the saved width above and below the centre, inside the
        // photo after its turn.
        assertEquals(Triple(255, 0, 0), at(w / 2, h / 2 + w / 4))

        // The cropper's result is handed to MyPhoto as the system would hand it.
        shadowOf(myPhoto).receiveResult(pick.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        // wallpaperSprite is read after each frame; it appears once the saved photo is loaded.
        Host.waitFor("the photo drawn") { GpuStandIn.frames(gl(myPhoto), 1); myPhoto.field<Any>("renderer").field<Sprite?>("wallpaperSprite") != null }
        GpuStandIn.frames(gl(myPhoto), 2)
        val sprite = myPhoto.field<Any>("renderer").field<Sprite>("wallpaperSprite")
        // The texture has the saved image's size.
        assertEquals(w to h, sprite.texture.width to sprite.texture.height)
        assertFalse(myPhoto.isFinishing)
        assertEquals(View.VISIBLE, myPhoto.findViewById<View>(R.id.myWallpaperSideButtons).visibility)
    }

    @Test
    fun cancelledPickOrBackAfterAPickSavesNothing() {
        val withWallpaper = Intent().putExtra("caller", "withWallpaper")
        // A cancelled pick finishes the cropper at once with RESULT_CANCELED.
        val cancelled = cropper(withWallpaper, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)

        val back = cropper(withWallpaper, Activity.RESULT_OK, Intent().setData(pickedImage()))
        Host.draw(back.findViewById(R.id.pickedPhoto))
        // Back after a pick finishes with RESULT_CANCELED and leaves no saved file.
        back.findViewById<View>(R.id.backPicker).performClick()
        assertTrue(back.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).resultCode)
        assertFalse(File(back.filesDir, "myPhoto0.png").exists())

        // A photo that can't be written (a folder in its file's place) leaves the picker as back does.
        File(Host.context.filesDir, "myPhoto0.png").mkdirs()
        val failed = cropper(withWallpaper, Activity.RESULT_OK, Intent().setData(pickedImage()))
        Host.draw(failed.findViewById(R.id.pickedPhoto))
        failed.findViewById<View>(R.id.savePicker).performClick()
        Host.waitFor("the picker left") { failed.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).resultCode)
        // After the failed write, the progress bar iPickerCircularBar is hidden again.
        assertEquals(View.GONE, failed.findViewById<View>(R.id.iPickerCircularBar).visibility)
    }

    @Test
    fun aPhotoIsFittedAgainWhenTheCanvasChangesSize() {
        val canvas = PhotoCanvas(Host.context) // a photo is fitted on the first of two frames
        // A first layout at 300x500 before any photo is set.
        Host.picture(canvas, 300, 500)
        canvas.setPhoto(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        canvas.setBlurredBack(null) // no blurred background
        // Two frames: the photo is fitted on the first, so the red 300x200 photo must cover the
        // centre (150, 250).
        assertEquals(Color.RED, Host.picture(canvas, 300, 500, 2).getPixel(150, 250))
        canvas.flipHorizontal()
        // After each size change the photo is fitted again, so it still covers the new centre, and
        // the flip set earlier survives the refit.
        assertEquals(Color.RED, Host.picture(canvas, 600, 500, 2).getPixel(300, 250)) // the screen turned
        assertEquals(Color.RED, Host.picture(canvas, 600, 1000, 2).getPixel(300, 500)) // only its height changed
        assertTrue(canvas.field<Any>("gesture").field<Boolean>("flipX"))
    }

    @Test
    fun colourPickersSetIsOneClickWhenTheFingerMovesOnIt() {
        val picker = ColorPickerView(Host.context)
        Host.picture(picker, 400, 500)
        var sets = 0
        picker.setOnSetClickListener { sets++ }
        // A down, two small moves of 2% and 4% of the width, and an up, all at 90% of the height.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to .5f, MotionEvent.ACTION_MOVE to .52f, MotionEvent.ACTION_MOVE to .54f, MotionEvent.ACTION_UP to .54f))
            Host.send(picker, action, x, .9f, viaWindow = false)
        // The moves must not stop the press from counting as exactly one Set click.
        assertEquals(1, sets)
    }
}
