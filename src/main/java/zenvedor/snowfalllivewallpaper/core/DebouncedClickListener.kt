/*
 * Filters repeated taps: onClick compares the current uptime with the previous click's and passes
 * the click to onDebouncedClick only when more than 500 ms have passed.
 */
package zenvedor.snowfalllivewallpaper.core

import android.os.SystemClock
import android.view.View

/**
 * Click listener that ignores clicks occurring within 500 ms of the previous click.
 */
abstract class DebouncedClickListener : View.OnClickListener {

    private var lastClickTime: Long = 0

    override fun onClick(v: View) {
        val currentClickTime = SystemClock.uptimeMillis()
        val elapsedTime = currentClickTime - lastClickTime
        // This is stored even for ignored clicks, so taps 300 ms apart keep being dropped until
        // there is a pause longer than 500 ms.
        lastClickTime = currentClickTime

        if (elapsedTime > DEFAULT_INTERVAL) onDebouncedClick(v)
    }

    abstract fun onDebouncedClick(v: View)

    companion object DebounceCompanion {
        private const val DEFAULT_INTERVAL = 500
    }
}
