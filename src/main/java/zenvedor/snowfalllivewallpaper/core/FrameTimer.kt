/*
 * Turns frame timing into a smoothed speed scale: each call clamps the milliseconds since the last
 * call to 8–32 and moves 4% toward delta/16, so steady 16 ms frames hold 1 and 32 ms frames
 * approach 2.
 */
package zenvedor.snowfalllivewallpaper.core

import android.os.SystemClock

class FrameTimer {
    private var lastFrameTime: Long = 0
    private var frameDelta = 16
    private var smoothedScale = 1f

    fun nextSmoothedScale(): Float {
        val currentFrameTime = SystemClock.uptimeMillis()
        frameDelta = (currentFrameTime - lastFrameTime).toInt()
        lastFrameTime = currentFrameTime

        if (frameDelta < 8) {
            frameDelta = 8
        }
        if (frameDelta > 32) {
            frameDelta = 32
        }
        smoothedScale = (smoothedScale * 0.96f) + (frameDelta * 0.04f / 16f)
        return smoothedScale
    }
}
