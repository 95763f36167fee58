/*
 * Turns touch events into a zoom factor and pan offsets for a view of fixed size. onTouchEvent
 * sends each event to the one-finger drag handler or the two-finger pinch handler according to
 * mode, and each handler switches mode back through its onDone callback when a pointer is added or
 * lifted. Both handlers fix a reference point on the first move of a gesture
 * (firstSingle/firstMulti) and clear those flags when it ends, so a new gesture continues from the
 * current offsets. The flip flags mirror coordinates before use, and clampOffsets limits panX/panY
 * after every move; scaleX/scaleY are read here only by that clamp.
 */
package zenvedor.snowfalllivewallpaper.simpleimagepick

import android.graphics.Rect
import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class ZoomPanHandler(
    private val viewWidth: Float,
    private val viewHeight: Float
) {
    var scaleX = 1f
    var scaleY = 1f
    var panX = 0f
    var panY = 0f
    var scale = 1f

    val bounds = Rect()
    /**
     * The geometric mean of the two sides, which makes pinch span independent of screen size: a
     * 1080x1920 view gives 1440.
     */
    private val diagonal: Float = sqrt(viewWidth * viewHeight)

    private var mode = 0
    private val modeSingle = 0
    private val modeMulti = 1

    private var startScale = 1f
    private var anchorX = 0f
    private var anchorY = 0f
    private var startSpan = 0f
    private var spanDelta = 0f

    private var firstMulti = true
    private var firstSingle = true

    private var dragStartX = 0f
    private var dragStartY = 0f

    var flipY = false
    var flipX = false


    private fun handleMultiTouch(e: MotionEvent, onDone: () -> Unit) {
        when (e.actionMasked) {
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> {
                // On ACTION_POINTER_UP the count still includes the finger being lifted, so
                // lifting one of two fingers gives 2 and returns to single mode, while lifting one
                // of three stays in pinch mode.
                if (e.pointerCount < 3) {
                    firstMulti = true
                    firstSingle = true
                    onDone()
                }
            }

            MotionEvent.ACTION_UP -> {
                if (e.pointerCount < 3) {
                    firstMulti = true
                    firstSingle = true
                    onDone()
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (e.pointerCount > 1) {
                    var x1 = e.getX(0)
                    var x2 = e.getX(1)
                    var y1 = e.getY(0)
                    var y2 = e.getY(1)

                    if (flipX) {
                        x1 = viewWidth - x1
                        x2 = viewWidth - x2
                    }
                    if (flipY) {
                        y1 = viewHeight - y1
                        y2 = viewHeight - y2
                    }

                    // Span is the x and y distance between the two fingers, each divided by
                    // diagonal and summed; fingers 720 px apart horizontally on a 1440 view give
                    // 0.5.
                    val span = abs(x1 - x2) / diagonal + abs(y1 - y2) / diagonal
                    val centerX = (x1 + x2) * 0.5f
                    val centerY = (y1 + y2) * 0.5f

                    if (firstMulti) {
                        startSpan = span
                        startScale = scale
                        // Stores the pinch center relative to the current pan, so that moving both
                        // fingers together pans by the same amount as the center moves.
                        anchorX = centerX - panX
                        anchorY = centerY - panY
                        firstMulti = false
                    }

                    spanDelta = span - startSpan
                    // Growth is 1.8 times the span change, bounded to 0.8..4: from startScale 1, a
                    // span increase of 0.5 gives 1 * (1 + 0.9) = 1.9.
                    scale = max(0.8f, min(startScale * (1f + spanDelta * 1.8f), 4f))
                    panX = centerX - anchorX
                    panY = centerY - anchorY

                    clampOffsets()
                }
            }
        }
    }

    private fun handleSingleTouch(e: MotionEvent, onDone: () -> Unit) {
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                var localX = e.x
                var localY = e.y

                // Dividing by scale slows the drag when zoomed in: at scale 2 a 100 px finger move
                // changes the pan by 50.
                localX /= scale
                localY /= scale

                if (flipX) {
                    localX = viewWidth - localX
                }
                if (flipY) {
                    localY = viewHeight - localY
                }

                if (firstSingle) {
                    dragStartX = localX - panX
                    dragStartY = localY - panY
                    firstSingle = false
                }

                panX = localX - dragStartX
                panY = localY - dragStartY

                clampOffsets()
            }

            // Ending a drag keeps single mode; only the flags are reset, so the next move sets a
            // new drag start.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> {
                firstSingle = true
                firstMulti = true
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                // second pointer: hand over to multi-touch handling
                firstSingle = true
                firstMulti = true
                onDone()
            }
        }
    }

    private fun clampOffsets() {
        // The allowed pan range grows with zoom: with scaleX 1 and scale 2, |2 - 1| * 0.5 / 2 =
        // 0.25, so on a 1080 px wide view panX stays within ±270; at scale 1 the range is zero and
        // the pan is held at 0.
        val halfScaleX = abs(scaleX * scale - 1f) * 0.5f / scale
        val halfScaleY = abs(scaleY * scale - 1f) * 0.5f / scale
        val maxWidth = halfScaleX * viewWidth
        val maxHeight = halfScaleY * viewHeight

        if (panX > maxWidth) panX = maxWidth
        if (panX < -maxWidth) panX = -maxWidth
        if (panY > maxHeight) panY = maxHeight
        if (panY < -maxHeight) panY = -maxHeight
    }

    fun onTouchEvent(e: MotionEvent) {
        if (mode == modeSingle) {
            handleSingleTouch(e) { mode = modeMulti }
        } else if(mode == modeMulti) {
            handleMultiTouch(e) { mode = modeSingle }
        }
    }
}
