package zenvedor.snowfalllivewallpaper.core

import android.content.Context
import android.os.SystemClock
import android.view.Display
import android.view.Surface
import android.view.WindowManager
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Checks the device rotation at most once a second, stores the matching mode in
 * [PrefsStore.currentMode] and reports whether that mode changed.
 */
class RotationWatcher(context: Context) {

    private var nextUpdateTime: Long = 0
    private var lastRotation: Int = 0
    private val display: Display
    private val settings: PrefsStore = PrefsStore.get(context.applicationContext)

    init {
        lastRotation = settings.currentMode
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        display = windowManager.defaultDisplay
        // lastRotation is loaded before this call, so the result is measured against the stored
        // mode. Setting nextUpdateTime here makes calls within the next second return false.
        updateRotation()
    }

    fun updateRotation(): Boolean {
        val now = SystemClock.uptimeMillis()
        if (now > nextUpdateTime) {
            nextUpdateTime = SystemClock.uptimeMillis() + 1000
            try {
                // If reading the rotation throws, currentMode keeps its previous value.
                settings.currentMode = when (display.rotation) {
                    Surface.ROTATION_0 -> settings.modeThree
                    Surface.ROTATION_90 -> settings.modeOne
                    Surface.ROTATION_180 -> settings.modeTwo
                    Surface.ROTATION_270 -> settings.modeFour
                    else -> settings.modeThree
                }
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            // apply returns the old lastRotation value while updating the field, so the comparison
            // is old mode against new mode.
            return settings.currentMode != lastRotation.apply { lastRotation = settings.currentMode }
        }
        return false
    }
}
