/*
 * Subclasses call setClickArea in buildLayout and drawRipple in drawView, and receive onTap from
 * onTouchEvent when a press goes down and comes up inside clickArea. A press that begins while a
 * ripple runs is ignored, so a running ripple is never restarted by touch. isRippling lets
 * callers, such as a radio group, tell which views are still animating.
 */
package zenvedor.snowfalllivewallpaper.customs

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.drawing.RevealCircle

/**
 * A canvas view with one tap area and a press ripple over it, both set in buildLayout through
 * setClickArea. A press counts only if it starts inside the area while the ripple is still;
 * lifting it inside the area reports onTap.
 */
abstract class RippleTapView(c: Context, attrs: AttributeSet?, defStyleAttr: Int) : CanvasView(c, attrs, defStyleAttr) {
    private var pressed = false
    /**
     * Set by setClickArea; onTouchEvent reads it only once viewWidth is non-zero, which means
     * buildLayout has run.
     */
    private lateinit var clickArea: RectF
    // Null until the first draw; callers ask isRippling of views that were never drawn.
    private var ripple: RevealCircle? = null

    val isRippling: Boolean get() = ripple?.isRunning() == true

    /**
     * Does nothing before the first layout, since ripple is still null.
     */
    fun startRipple() {
        ripple?.let {
            it.setCenter(clickArea.centerX(), clickArea.centerY())
            it.setRunning(true)
            invalidate()
        }
    }

    protected abstract fun onTap()

    /**
     * Sets the tap area and a new ripple over it, its corners rounded by radius.
     */
    protected fun setClickArea(area: RectF, radius: Float) {
        clickArea = area
        // Replaced on every layout build; startRipple centres it on the area later.
        ripple = RevealCircle(context, area, R.color.rippleNeutral, radius, radius)
    }

    /**
     * onFullSize runs when the ripple has grown to full size; it keeps running until it has faded.
     */
    protected fun drawRipple(canvas: Canvas, onFullSize: () -> Unit = {}) {
        ripple?.draw(canvas, this, onFullSize)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (viewWidth > 0 && event != null) {
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    // The press is refused while a ripple runs or when it starts outside the area.
                    if (!isRippling && clickArea.contains(event.x, event.y)) pressed = true
                }
                MotionEvent.ACTION_UP -> {
                    if (pressed && clickArea.contains(event.x, event.y)) {
                        pressed = false
                        onTap()
                    }
                }
            }
        }
        // Always consumes the event, so the matching up is delivered here.
        return true
    }
}
