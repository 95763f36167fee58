package zenvedor.snowfalllivewallpaper.customs

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.drawing.GradientRect
import zenvedor.snowfalllivewallpaper.drawing.RevealCircle
import zenvedor.snowfalllivewallpaper.drawing.TextLabel

/**
 * Text button drawn on the canvas, in the pattern of ImageButtonView: a tap only reports onClick,
 * the caller starts the press ripple with startRipple(), and onRippleEnd fires once the ripple
 * has grown to full size. The label comes from android:text or setText.
 */
class SimpleTextButton @JvmOverloads constructor(c: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(c, attrs, defStyleAttr) {
    private var text = ""
    private var textScale = 0.36f
    private var viewWidth = 0
    private var pressed = false
    private var listener: ButtonListener? = null
    private val colors = intArrayOf(R.color.brightButtons, R.color.darkButtons)

    private lateinit var clickArea: RectF
    private lateinit var body: GradientRect
    private var textDraw: TextLabel? = null
    // Null until the first draw; the buttons ask each other for isRippling before that.
    private var ripple: RevealCircle? = null

    init {
        if (attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
            text = ta.getString(0) ?: ""
            ta.recycle()
        }
    }

    interface ButtonListener {
        fun onClick()
        fun onRippleEnd()
    }

    fun setListener(listener: ButtonListener?) {
        this.listener = listener
    }

    fun setButtonListener(listener: ButtonListener?) = setListener(listener)

    fun setText(txt: String) {
        text = txt
        // The label is rebuilt on the next draw.
        textDraw = null
        invalidate()
    }

    val isRippling: Boolean get() = ripple?.isRunning() == true

    fun isAnimating() = isRippling

    fun isActive() = isRippling

    fun startRipple() {
        ripple?.let {
            it.setCenter(clickArea.centerX(), clickArea.centerY())
            it.setRunning(true)
            invalidate()
        }
    }

    fun playPressAnimation() = startRipple()

    fun toggle() = startRipple()

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (viewWidth != width) {
            viewWidth = width
            val radius = .5f * height
            clickArea = RectF(0f, 0f, width.toFloat(), height.toFloat())
            body = GradientRect(context, RectF(clickArea), colors, true, radius)
            ripple = RevealCircle(context, clickArea, R.color.rippleNeutral, radius, radius)
            textDraw = null
        }
        if (viewWidth == 0) return
        if (textDraw == null)
            textDraw = TextLabel(context, arrayOf(text), textScale * height, R.color.brightColor, .5f * width, .5f * height)
        body.drawRoundRect(canvas)
        textDraw?.draw(canvas)
        ripple?.draw(canvas, this) {
            listener?.onRippleEnd()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (viewWidth > 0 && event != null) {
            when (event.action and 255) {
                MotionEvent.ACTION_DOWN -> {
                    if (!isRippling && clickArea.contains(event.x, event.y)) pressed = true
                }
                MotionEvent.ACTION_UP -> {
                    if (pressed && clickArea.contains(event.x, event.y)) {
                        pressed = false
                        listener?.onClick()
                    }
                }
            }
        }
        return true
    }
}
