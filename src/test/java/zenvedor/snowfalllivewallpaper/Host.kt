package zenvedor.snowfalllivewallpaper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import zenvedor.server.ContentServer
import zenvedor.snowfalllivewallpaper.core.AdManager
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.core.PreviewState
import zenvedor.snowfalllivewallpaper.core.SingletonHolder
import zenvedor.snowfalllivewallpaper.wallengine.WallpaperEngine
import java.io.File
import java.time.Duration

/** The host's part, as Android plays it: starts from the manifest, lets time pass, looks at the screen. */
object Host {
    val context: android.content.Context get() = org.robolectric.RuntimeEnvironment.getApplication()

    private val creators = HashMap<Any, Any?>()

    /** Forgets the app's singletons, so that a test in a class that already ran one starts as a new process does. */
    fun reset() {
        val instance = SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }
        val creator = SingletonHolder::class.java.getDeclaredField("creator").apply { isAccessible = true }
        for (holder in listOf<SingletonHolder<*, *>>(PrefsStore, PreviewState, AdManager, WallpaperEngine)) {
            val made = creators.getOrPut(holder) { creator.get(holder) }
            instance.set(holder, null)
            creator.set(holder, made)
        }
    }

    /** Starts the content server stand-in and points the app at it. */
    fun startServer(): String {
        val base = ContentServer.start()
        System.setProperty(ContentServer.SETTING, base)
        return base
    }

    /** Resolves the manifest's launcher activity and starts it as the launcher does. */
    fun launch(): ActivityController<out Activity> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val info = context.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.name) as Class<Activity>
        return Robolectric.buildActivity(cls, intent.setClassName(context, info.name)).setup()
    }

    /** Lets [millis] of the app's time pass in 50 ms ticks, giving network threads real time to answer. */
    fun settle(millis: Long = 4000) {
        repeat((millis / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    /** Draws the activity's window into a PNG. */
    fun screenshot(activity: Activity, file: File): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
