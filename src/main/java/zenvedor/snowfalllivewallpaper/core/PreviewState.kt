/*
 * Holds process-wide flags that coordinate opening and closing the wallpaper preview activities.
 * finishPreview closes a preview or the activity, sets a hold-off time and may enter
 * change-wallpaper mode. launchPreview consumes that mode and, once the hold-off has passed,
 * reopens either MyPhoto or ShowPreview with the saved pendingPreview values. scheduleClose makes
 * the same hand-off from a background thread after 600 ms. tickCloseTimer, called repeatedly,
 * clears previewOpen two seconds after it was set. All state lives in the companion object, so it
 * is shared whichever context the singleton wraps.
 */
package zenvedor.snowfalllivewallpaper.core

import android.app.Activity
import android.app.WallpaperManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import zenvedor.snowfalllivewallpaper.activities.ShowPreview
import zenvedor.snowfalllivewallpaper.mywallpaper.MyPhoto

/**
 * The constructor is private, so an instance is obtained through the companion's SingletonHolder.
 */
class PreviewState private constructor(base: Context) : ContextWrapper(base) {
    companion object : SingletonHolder<PreviewState, Context>(::PreviewState) {

        internal var previewMode = false
        internal var pickerIndex = 0
        internal var previewOpen = false //if the preview activity is currently open
        internal var launchingPreview = false
        internal var previewHeight = 0
        internal var wallChangeCheckCount = 0
        internal var lastPreviewIsPhoto = false
        internal var photoPickState = 0
        internal var pickerClosed = true
        /**
         * picID, picType and name of the last preview, replayed by launchPreview as ShowPreview
         * extras.
         */
        internal var pendingPreview: Triple<Int, String, String>? = null
        internal var launchHoldOffUntil: Long = 0 //launchPreview and the picture taps wait until then
        internal var changeWallpaperMode = false
        internal var changeWallpaperClick = false
        private var closePending = false //set while the close thread is waiting
        private var previewCloseTimeout: Long = 0
        private var previewCloseStep: Int = 0
        /**
         * True only on API 24 through 30; elsewhere scheduleClose enters change-wallpaper mode
         * without broadcasting closePreview.
         */
        private val previewCloser = Build.VERSION.SDK_INT in 24..30

        internal var isStarting = false //one MyPhoto graphics init at a time
        internal var activityAlive = false //Begin is running
        internal var settingsOpen = false //the wallpaper's Settings screen is open

        fun closePreview(c: Context) {
            LocalBroadcastManager.getInstance(c)
                .sendBroadcast(Intent(c.packageName + ".closePreview"))
        }

        fun scheduleClose(c: Context, justChangeWallpaper: Boolean) {
            if (justChangeWallpaper) {
                if (!closePending) {
                    // Runs only for a wallpaper change when no close is waiting; the thread polls
                    // every 100 ms until 600 ms have passed.
                    Thread {
                        closePending = true
                        var t: Long
                        t = SystemClock.uptimeMillis() + 600
                        while (closePending && SystemClock.uptimeMillis() < t) {
                            //keep preview open for some time
                            try {
                                Thread.sleep(100)
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }
                        }
                        if (closePending) { //pending close
                            // A changeWallpaperClick that arrived during the wait cancels this
                            // close and is itself consumed.
                            if (!changeWallpaperClick) {
                                if (previewCloser) {
                                    LocalBroadcastManager.getInstance(c)
                                        .sendBroadcast(Intent(c.packageName + ".closePreview"))
                                }
                                changeWallpaperMode = true
                            }
                            changeWallpaperClick = false
                            closePending = false
                        }
                    }.start()
                }
            }
        }

        fun finishPreview(activity: Activity, changeWallpaperOnly: Boolean = false) {
            if (previewMode || launchingPreview) {
                // && binds tighter than ||, so this reads (!changeWallpaperOnly && !isFinishing)
                // || isDestroyed.
                if (!changeWallpaperOnly && !activity.isFinishing || activity.isDestroyed) {
                    activity.finish()
                }
                // Hold-off is 1000 ms, or 2500 ms if a launch was still in progress.
                var n = 1000
                if (launchingPreview) {
                    n += 1500
                }
                launchHoldOffUntil = SystemClock.uptimeMillis() + n
                // While launching, pendingPreview is kept so a later launchPreview can still
                // replay it.
                if (!launchingPreview) {
                    pendingPreview = null
                }
                launchingPreview = false
            } else if (!changeWallpaperOnly && isOurWallpaperActive(activity)) {
                if (!activity.isFinishing || activity.isDestroyed) {
                    activity.finish()
                    changeWallpaperMode = true
                    // Extends the hold-off to at least one second from now without shortening a
                    // longer one: if it already ends in 2500 ms it stays.
                    if (launchHoldOffUntil < SystemClock.uptimeMillis() + 1000) {
                        launchHoldOffUntil = SystemClock.uptimeMillis() + 1000
                    }
                }
            } else if (changeWallpaperOnly) {
                // A change-only call outside preview mode leaves change-wallpaper mode and drops
                // the saved preview.
                changeWallpaperMode = false
                pendingPreview = null
            }
        }

        /**
         * The first call while previewOpen is set arms a 2 s deadline, and later calls clear
         * previewOpen once it passes. When previewOpen is false the step resets, so the next
         * opening arms a fresh deadline.
         */
        fun tickCloseTimer() {
            when {
                previewOpen -> {
                    when (previewCloseStep) {
                        0 -> {
                            previewCloseTimeout = SystemClock.uptimeMillis() + 2000
                            previewCloseStep++
                        }
                        1 -> {
                            if (SystemClock.uptimeMillis() > previewCloseTimeout) {
                                previewOpen = false
                                previewCloseStep = 0
                            }
                        }
                    }
                }
                else -> previewCloseStep = 0
            }
        }

        private fun isOurWallpaperActive(activity: Activity): Boolean {
            return try {
                val wallpaperManager = WallpaperManager.getInstance(activity)
                val wallpaperInfo = wallpaperManager.wallpaperInfo
                // wallpaperInfo is null when a static image wallpaper is set, which counts as not
                // ours.
                wallpaperInfo != null && wallpaperInfo.packageName == activity.packageName
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
                // A failed lookup counts as our wallpaper being active, so finishPreview still
                // takes its closing branch.
                true
            }
        }

        fun launchPreview(activity: Activity) {
            // Acts only in change-wallpaper mode and always leaves it, so one mode entry allows at
            // most one launch.
            if (changeWallpaperMode) {
                changeWallpaperMode = false
                // During the hold-off, or when previewOpen is already set, previewOpen is cleared
                // instead of launching.
                if (SystemClock.uptimeMillis() > launchHoldOffUntil) {
                    if (!previewOpen) {
                        previewOpen = true
                        if (lastPreviewIsPhoto) {
                            val intent = Intent()
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            intent.setClass(activity, MyPhoto::class.java)
                            @Suppress("DEPRECATION")
                            activity.startActivityForResult(intent, 1)
                            photoPickState = 0
                        } else {
                            // With no saved pendingPreview nothing starts, yet previewOpen stays
                            // true until tickCloseTimer clears it.
                            pendingPreview?.let { p ->
                                // Open ShowPreview with same params (picID, picType, name)
                                val intent = Intent().apply {
                                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    putExtra("picID", p.first)
                                    putExtra("picType", p.second)
                                    putExtra("name", p.third)
                                }
                                intent.setClass(activity, ShowPreview::class.java)
                                @Suppress("DEPRECATION")
                                activity.startActivityForResult(intent, 1)
                                pendingPreview = null
                            }
                        }
                    } else {
                        previewOpen = false
                    }
                } else {
                    previewOpen = false
                }
            }
        }

    }
}
