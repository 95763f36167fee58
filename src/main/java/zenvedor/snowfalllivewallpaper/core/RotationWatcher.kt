/*
 * Maps the display's rotation to a user-configured value from PrefsStore, writes it back to
 * currentRotation and compares it with the value seen at the previous check. Checks are throttled
 * to one per second, and the constructor runs the first one.
 */
package zenvedor.snowfalllivewallpaper.core

import android.content.Context
import android.os.SystemClock
import android.view.Display
import android.view.Surface
import android.view.WindowManager
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Checks the device rotation at most once a second, stores the matching mode in
 * [PrefsStore.currentRotation] and reports whether that mode changed.
 */
class RotationWatcher(context: Context) {

    private var nextUpdateTime: Long = 0
    private var lastRotation: Int = 0
    private val display: Display
    private val settings: PrefsStore = PrefsStore.get(context.applicationContext)

    init {
        // Seeded from the stored value, so the first check reports a change only if the mapped
        // value differs from what PrefsStore already held.
        lastRotation = settings.currentRotation
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        display = windowManager.defaultDisplay
        updateRotation()
    }

    fun updateRotation(): Boolean {
        val now = SystemClock.uptimeMillis()
        if (now > nextUpdateTime) {
            nextUpdateTime = SystemClock.uptimeMillis() + 1000
            try {
                // If reading the rotation throws, currentRotation keeps its previous value.
                settings.currentRotation = when (display.rotation) {
                    Surface.ROTATION_0 -> settings.rotation0
                    Surface.ROTATION_90 -> settings.rotation90
                    Surface.ROTATION_180 -> settings.rotation180
                    Surface.ROTATION_270 -> settings.rotation270
                    else -> settings.rotation0
                }
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            // apply returns the old lastRotation while storing the new one; for example, old 0 and
            // new 1 returns true and leaves lastRotation at 1.
            return settings.currentRotation != lastRotation.apply { lastRotation = settings.currentRotation }
        }
        return false
    }
}
