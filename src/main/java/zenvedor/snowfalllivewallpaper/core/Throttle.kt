package zenvedor.snowfalllivewallpaper.core

import android.os.SystemClock

/**
 * The first call arms a one second timer; the first later call made after it
 * has expired runs [timePassed] and disarms it again.
 */
internal class Throttle {
    /**
     * 0 means idle, 1 means armed with a deadline pending.
     */
    private var state = 0
    private var deadline: Long = 0

    fun runAfterDelay(timePassed: () -> Unit) {
        when (state) {
            0 -> {
                deadline = SystemClock.uptimeMillis() + 1000
                state = 1
            }
            1 -> {
                // Strictly greater, so a call landing exactly on the deadline keeps waiting.
                if (SystemClock.uptimeMillis() > deadline) {
                    timePassed.invoke()
                    deadline = 0
                    state = 0
                }
            }
        }
    }
}
