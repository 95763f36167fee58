/*
 * Compares the size a caller reports with the libGDX graphics size on each call and sorts any
 * difference into a rotation or a resize. The expected match is transposed: the caller's width
 * should equal the graphics height, and its height the graphics width. Both check methods share
 * the state and the last graphics size. They move between idle, a 500 ms wait for a resize to
 * settle, and, in checkSize only, a 2 s wait for a usable height.
 */
package zenvedor.snowfalllivewallpaper.core

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.badlogic.gdx.Gdx

/**
 * Detects device rotation and size changes, calling the matching listener once the
 * new size has stabilised.
 */
class SizeChangeDetector {

    /**
     * Shared by both check methods, so a state entered by one is seen by the other.
     */
    private var state: Int = 0
    private var lastWidth: Int = 0
    private var lastHeight: Int = 0
    private var stateDeadline: Long = 0

    /**
     * Checks the current libGDX size against the last observed size and, if a stable
     * change is detected, invokes [onSizeChanged]. If a device rotation is detected,
     * invokes [onRotation]. Closes the app when no valid height arrives within 2 seconds.
     */
    fun checkSize(
        context: Context,
        currentWidth: Int,
        currentHeight: Int,
        onSizeChanged: () -> Unit,
        onRotation: () -> Unit
    ) {
        var realHeight: Int
        var realWidth: Int
        // Only positive readings update lastHeight and lastWidth, so a zero height keeps the
        // previous value.
        if (Gdx.graphics.height.also { realHeight = it } > 0) {
            lastHeight = realHeight
        }
        if (Gdx.graphics.width.also { realWidth = it } > 0) {
            lastWidth = realWidth
        }
        when (state) {
            STATE_IDLE -> {
                // A missing height, or one equal to PreviewState.previewHeight, starts a
                // 2 s wait for a valid height.
                if (Gdx.graphics.height < 1 || lastHeight == PreviewState.previewHeight) {
                    stateDeadline = SystemClock.uptimeMillis() + 2000
                    state = STATE_WAIT_NEW_HEIGHT
                } else {
                    // Example: a caller size of 1080x1920 with graphics 1920x1080 matches and does
                    // nothing. With graphics 1080x1920, 1080 exceeds 972 and 1920 exceeds 1728, so
                    // onRotation fires. With graphics 1080x2200, 1920 is not above 1980, so the
                    // resize wait starts.
                    if (currentWidth != lastHeight || currentHeight != lastWidth) {
                        if (currentWidth > lastWidth * 0.9f &&
                            currentHeight > lastHeight * 0.9f
                        ) {
                            onRotation.invoke()
                        } else {
                            // The 500 ms deadline is set once here and is not moved by later
                            // calls, so if the mismatch persists, onSizeChanged comes 500 ms after
                            // the first mismatch.
                            stateDeadline = SystemClock.uptimeMillis() + 500
                            state = STATE_WAIT_UNCHANGED_HEIGHT
                        }
                    }
                }
            }
            STATE_WAIT_UNCHANGED_HEIGHT -> {
                if (Gdx.graphics.height < 1 || lastHeight == PreviewState.previewHeight) {
                    stateDeadline = SystemClock.uptimeMillis() + 2000
                    state = STATE_WAIT_NEW_HEIGHT
                } else {
                    // If the sizes match again before the deadline, the state returns to idle
                    // without a callback.
                    if (currentWidth != lastHeight || currentHeight != lastWidth) {
                        // wait for unchanged size
                        if (SystemClock.uptimeMillis() > stateDeadline) {
                            onSizeChanged.invoke()
                            state = STATE_IDLE
                        }
                    } else state = STATE_IDLE
                }
            }
            STATE_WAIT_NEW_HEIGHT -> {
                if (Gdx.graphics.height < 1 || lastHeight == PreviewState.previewHeight) {
                    // still waiting
                    if (SystemClock.uptimeMillis() > stateDeadline) {
                        // After 2 s without a usable height, the start flag is cleared, a closeApp
                        // broadcast is sent under the package name, and the process exits.
                        PreviewState.isStarting = false
                        LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(Intent(context.packageName + ".closeApp"))
                        System.exit(0)
                        // Reached only if System.exit returns; the throw stops the frame from
                        // continuing.
                        throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
                    }
                } else state = STATE_IDLE
            }
        }
    }

    /**
     * Variant of [checkSize] without the handling of missing or invalid heights.
     */
    fun checkSizeQuick(
        currentWidth: Int,
        currentHeight: Int,
        onSizeChanged: () -> Unit,
        onRotation: () -> Unit
    ) {
        var realHeight: Int
        var realWidth: Int
        // Here any non-zero reading is kept, including negative ones.
        if (Gdx.graphics.height.also { realHeight = it } != 0) lastHeight = realHeight
        if (Gdx.graphics.width.also { realWidth = it } != 0) lastWidth = realWidth
        // In STATE_WAIT_NEW_HEIGHT, which only checkSize sets, this when has no branch and the
        // call does nothing.
        when (state) {
            STATE_IDLE -> {
                // && binds tighter than ||, so currentWidth is compared with lastHeight only when
                // lastHeight is non-zero, while currentHeight != lastWidth on its own is enough to
                // count as a mismatch.
                if (lastHeight != 0 && currentWidth != lastHeight || currentHeight != lastWidth) {
                    if (currentWidth > lastWidth * 0.9f &&
                        currentHeight > lastHeight * 0.9f
                    ) {
                        onRotation.invoke()
                    } else {
                        stateDeadline = SystemClock.uptimeMillis() + 500
                        state = STATE_WAIT_UNCHANGED_HEIGHT
                    }
                }
            }
            STATE_WAIT_UNCHANGED_HEIGHT -> {
                if (lastHeight != 0 && currentWidth != lastHeight || currentHeight != lastWidth) {
                    if (SystemClock.uptimeMillis() > stateDeadline) {
                        onSizeChanged.invoke()
                        state = STATE_IDLE
                    }
                } else state = STATE_IDLE
            }
        }
    }

    companion object SizeChangeDetectorCompanion {
        private const val STATE_IDLE = 0
        private const val STATE_WAIT_UNCHANGED_HEIGHT = 1
        private const val STATE_WAIT_NEW_HEIGHT = 2
    }
}
