/*
 * Plays the system's and the user's part for Robolectric tests. It can clear the app's singletons
 * as a new process would, start the content server, launch activities and the live wallpaper
 * engine, move the paused main looper on in fixed ticks, draw views that Robolectric never draws,
 * and deliver finger events. The time helpers all advance the looper with idleFor and sleep
 * briefly in real time, so background threads get to answer. Self-drawn controls set their touch
 * areas as they draw, so draw must run before send or press reaches them. The file also holds a
 * reflective field reader and a shadow that makes wallpaper engines report that they are not in a
 * preview.
 */
package zenvedor.snowfalllivewallpaper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.service.wallpaper.WallpaperService
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.android.AndroidGraphics
import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import zenvedor.gl.GpuStandIn
import zenvedor.server.ContentServer
import zenvedor.snowfalllivewallpaper.activities.ShowPreview
import zenvedor.snowfalllivewallpaper.core.AdManager
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.core.PreviewState
import zenvedor.snowfalllivewallpaper.core.SingletonHolder
import zenvedor.snowfalllivewallpaper.wallengine.PictureRenderer
import zenvedor.snowfalllivewallpaper.wallengine.WallpaperEngine
import android.view.MotionEvent
import android.view.View
import java.io.File
import java.util.WeakHashMap
import java.time.Duration

/** The host's part, as Android plays it: starts from the manifest, lets time pass, looks at the screen. */
object Host {
    val context: android.content.Context get() = org.robolectric.RuntimeEnvironment.getApplication()

    /**
     * Each holder's creator as it was when first seen, keyed by holder; getOrPut means every later
     * reset puts back that first value, whatever the field holds by then.
     */
    private val creators = HashMap<Any, Any?>()

    /** Forgets the app's singletons, so that a test in a class that already ran one starts as a new process does. */
    fun reset() {
        // Both fields are private to SingletonHolder, so they are reached by reflection.
        val instance = SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }
        val creator = SingletonHolder::class.java.getDeclaredField("creator").apply { isAccessible = true }
        // Only these four holders are cleared; flags held on PrefsStore or PreviewState
        // themselves, and any other singleton, keep their values across tests.
        for (holder in listOf<SingletonHolder<*, *>>(PrefsStore, PreviewState, AdManager, WallpaperEngine)) {
            val made = creators.getOrPut(holder) { creator.get(holder) }
            // With instance null the holder has nothing cached, so the app's next get builds a
            // fresh object from the restored creator.
            instance.set(holder, null)
            creator.set(holder, made)
        }
    }

    /** A device whose store owns no purchase: a granted purchase outlives the app's process, as on Play. */
    fun newDevice() = (com.android.billingclient.api.BillingClient::class.java.getDeclaredField("owned")
        .apply { isAccessible = true }.get(null) as MutableList<*>).clear()

    /** Starts the content server stand-in and points the app at it. */
    fun startServer(): String {
        // ContentServer.start returns the base address; the app finds it through the system
        // property under ContentServer.SETTING, so this has to run before the app first reads that
        // setting.
        val base = ContentServer.start()
        System.setProperty(ContentServer.SETTING, base)
        return base
    }

    /** Resolves the manifest's launcher activity and starts it as the launcher does. */
    fun launch(): ActivityController<out Activity> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // single() throws unless exactly one activity in this package answers MAIN with the
        // LAUNCHER category.
        val info = context.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.name) as Class<Activity>
        // setup() runs create, start, post-create, resume and visible, so the returned activity is
        // already on screen.
        return Robolectric.buildActivity(cls, intent.setClassName(context, info.name)).setup()
    }

    /** Lets [millis] of the app's time pass in 50 ms ticks, giving network threads real time to answer. */
    fun settle(millis: Long = 4000) {
        // The tick count uses integer division: 4000 ms gives 80 ticks, any rest under 50 ms is
        // dropped, and a value under 50 gives no ticks at all.
        repeat((millis / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Looper time moves only through idleFor; the 5 ms real sleep lets other threads, such
            // as network callers, run between ticks.
            Thread.sleep(5)
        }
    }

    /**
     * Binds the wallpaper as the system does when a user picks it: its engine gets a surface of a phone's size
     * and is shown, then the GL thread's part is played with the GL stand-in, [frames] frames drawn.
     */
    fun startWallpaper(frames: Int, width: Int = 1080, height: Int = 1920): PictureRenderer {
        // the melodies' media info, as a device's media player would read it from the files
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        // The engine calls follow the order the system uses: created, surface created, sized, then
        // made visible.
        val engine = Robolectric.setupService(LwLauncher::class.java).onCreateEngine()
        engine.onCreate(engine.surfaceHolder)
        engine.onSurfaceCreated(engine.surfaceHolder)
        engine.onSurfaceChanged(engine.surfaceHolder, PixelFormat.RGBA_8888, width, height)
        engine.onVisibilityChanged(true)
        // Gdx.graphics is cast to AndroidGraphics, so the engine calls above must have installed
        // libGDX's Android backend; otherwise the cast throws.
        GpuStandIn.surface(Gdx.graphics as AndroidGraphics, width, height)
        drawFrames(frames)
        // The cast throws unless the engine's libGDX listener is a PictureRenderer.
        return Gdx.app.applicationListener as PictureRenderer
    }

    /**
     * Reads the global Gdx.graphics, so it draws for whichever libGDX application set it last,
     * such as the wallpaper or a preview.
     */
    fun drawFrames(count: Int) = GpuStandIn.frames(Gdx.graphics as AndroidGraphics, count)

    /** Lowers the flags Settings raises for the running wallpaper: snow, melody, roof, tree and window lights. */
    fun lowerSettingsFlags() {
        // These flags live on PrefsStore itself, not on the instance Host.reset clears, so they
        // stay raised until lowered here.
        PrefsStore.isSnowOptionsChanged = false
        PrefsStore.isMelodyChanged = false
        PrefsStore.isRoofLightsChanged = false
        PrefsStore.isTreeLightsChanged = false
        PrefsStore.isWindowsLightsChanged = false
    }

    /** ShowPreview as the grid's items start it. */
    fun preview(type: String, id: Int, name: String): ShowPreview {
        // The extras picType, picID and name are the keys ShowPreview is started with; the
        // activity comes back already resumed.
        val intent = Intent(context, ShowPreview::class.java).putExtra("picType", type).putExtra("picID", id).putExtra("name", name)
        return Robolectric.buildActivity(ShowPreview::class.java, intent).setup().get()
    }

    /** Lets the app's time pass in 50 ms ticks, [tick] after each, until [done]; fails after [ticks] ticks. */
    fun waitFor(what: String, ticks: Int = 200, tick: () -> Unit = {}, done: () -> Boolean) {
        repeat(ticks) {
            // done is checked before each tick, so a condition that already holds returns at once;
            // the default 200 ticks allow 10 s of app time.
            if (done()) return
            settle(50)
            tick()
        }
        // fail throws an AssertionError, which ends the test with the description given.
        fail("waited in vain for $what")
    }

    /**
     * One bitmap-backed canvas per drawn view, reused while the view keeps its size; the weak keys
     * let views of finished activities be collected.
     */
    private val canvases = WeakHashMap<View, Canvas>()

    /**
     * One frame of [v], or of the whole window it is in when [window], as the screen draws it (Robolectric draws
     * none; the app's self-drawn controls set up their touch areas as they draw).
     */
    fun draw(v: View, window: Boolean = false) {
        val view = if (window) v.rootView else v
        // A view that has not been laid out has zero size, and Bitmap.createBitmap rejects a zero
        // dimension, so nothing is drawn.
        if (view.width == 0 || view.height == 0) return
        // A cached canvas is used only when its size matches; a resized view gets a new bitmap
        // that replaces the entry.
        val canvas = canvases[view]?.takeIf { it.width == view.width && it.height == view.height }
            ?: Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)).also { canvases[view] = it }
        view.draw(canvas)
    }

    /** Lets [millis] pass a 16 ms frame at a time, every window drawn each frame as the screen does. */
    fun windowFrames(millis: Long = 600) = repeat((millis / 16).toInt()) {
        // The default 600 ms gives 37 frames, since 600 / 16 is truncated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        // WindowManagerGlobal's private mViews holds the root view of every window added, dialogs
        // and popups included; toList walks a copy of it.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)!!
        for (root in global.field<List<View>>("mViews").toList()) draw(root)
    }

    /** A finger event at [x], [y] (shares of [v]'s size), given to [v]'s window at that spot, or to [v] itself. */
    fun send(v: View, action: Int, x: Float = .5f, y: Float = .5f, viaWindow: Boolean = true) {
        // With viaWindow the point is in window coordinates: a 200x100 view at (40, 300) with x =
        // .5 and y = .5 gets (140, 350). Otherwise the offset stays 0 and the point is in the
        // view's own coordinates.
        val at = IntArray(2).also { if (viaWindow) v.getLocationInWindow(it) }
        // Down time and event time are both now; the final 0 is the meta state.
        val t = android.os.SystemClock.uptimeMillis()
        (if (viaWindow) v.rootView else v).dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + x * v.width, at[1] + y * v.height, 0))
    }

    /** A finger down on [v] at [x], [y], moved to [toX] if given (a slider's drag), and lifted; nothing drawn. */
    fun press(v: View, x: Float = .5f, y: Float = .5f, toX: Float? = null, viaWindow: Boolean = true) {
        send(v, MotionEvent.ACTION_DOWN, x, y, viaWindow)
        if (toX != null) send(v, MotionEvent.ACTION_MOVE, toX, y, viaWindow)
        // The finger lifts where the move ended, so a drag ends at toX; without toX it is a plain
        // tap at x.
        send(v, MotionEvent.ACTION_UP, toX ?: x, y, viaWindow)
    }

    /**
     * A finger on one of the app's self-drawn controls (they take touches once drawn): down at its middle, moved to
     * [toX] of its width and lifted there, then the frames its press animation plays in ([window]: its whole window's).
     */
    fun tap(v: View, toX: Float = .5f, window: Boolean = false) {
        // Drawn before the press so the control has its touch areas when the finger comes down.
        draw(v, window)
        press(v, toX = toX, viaWindow = false)
        // Sixty draws play the press animation's frames, then half a second of looper time lets
        // the work the press posted run.
        repeat(60) { draw(v, window) }
        settle(500)
    }

    /** [frames] frames of [v] laid out at [w] x [h], into a picture of its own. */
    fun picture(v: View, w: Int, h: Int, frames: Int = 1): Bitmap {
        // Laying out at the origin gives the view its size without a parent; every frame draws
        // into the same bitmap, so the returned pixels are the last frame's.
        v.layout(0, 0, w, h)
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { b -> repeat(frames) { v.draw(Canvas(b)) } }
    }

    /** Draws the activity's window into a PNG. */
    fun screenshot(activity: Activity, file: File): File {
        val view = activity.window.decorView
        // coerceAtLeast(1) keeps createBitmap from throwing on a window that was never laid out;
        // such a window yields a 1x1 image.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Creates missing parent folders; an existing file is overwritten.
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}

/** A private field of this object, read by reflection. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/** The system binds a chosen wallpaper's engine outside a preview; Robolectric's WallpaperManager can't tell it here. */
@Implements(WallpaperService.Engine::class)
class ShadowWallpaperEngine {
    /**
     * Wherever this shadow is applied, every engine reports that it is not in a preview.
     */
    @Implementation
    protected fun isPreview(): Boolean = false
}
