package zenvedor.snowfalllivewallpaper.customs

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.drawing.RevealCircle
import zenvedor.snowfalllivewallpaper.drawing.TextLabel

/**
 * Title bar with one close control at its end. The title comes from android:text. A tap on the
 * control starts its ripple, and onClose is reported when the ripple reaches full size.
 */
class SmallToolbarView @JvmOverloads constructor(c: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(c, attrs, defStyleAttr) {
    private var title = ""
    private var viewWidth = 0
    private var pressed = false
    private var listener: OnCloseListener? = null

    private lateinit var closeArea: RectF
    private lateinit var titleDraw: TextLabel
    private lateinit var closeDraw: TextLabel
    private var ripple: RevealCircle? = null

    init {
        if (attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
            title = ta.getString(0) ?: ""
            ta.recycle()
        }
    }

    interface OnCloseListener {
        fun onClose()
    }

    fun setOnCloseListener(listener: OnCloseListener?) {
        this.listener = listener
    }

    /**
     * True while the close control's ripple runs, that is between the tap and onClose.
     */
    fun isExpanded() = ripple?.isRunning() == true

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (viewWidth != width) {
            viewWidth = width
            val h = height.toFloat()
            // The close control is a cell 2.5 heights wide at the end of the bar.
            closeArea = RectF(width - 2.5f * h, 0f, width.toFloat(), h)
            titleDraw = TextLabel(context, arrayOf(title), .4f * h, R.color.navItemText, .4f * h, .5f * h, false)
            closeDraw = TextLabel(context, arrayOf("Close"), .34f * h, R.color.passiveText, closeArea.centerX(), .5f * h)
            ripple = RevealCircle(context, closeArea, R.color.rippleNeutral, .5f * h, .5f * h)
        }
        if (viewWidth == 0) return
        titleDraw.draw(canvas)
        closeDraw.draw(canvas)
        ripple?.draw(canvas, this) {
            listener?.onClose()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (viewWidth > 0 && event != null) {
            when (event.action and 255) {
                MotionEvent.ACTION_DOWN -> {
                    if (!isExpanded() && closeArea.contains(event.x, event.y)) pressed = true
                }
                MotionEvent.ACTION_UP -> {
                    if (pressed && closeArea.contains(event.x, event.y)) {
                        pressed = false
                        ripple?.setCenter(closeArea.centerX(), closeArea.centerY())
                        ripple?.setRunning(true)
                        invalidate()
                    }
                }
            }
        }
        return true
    }
}
