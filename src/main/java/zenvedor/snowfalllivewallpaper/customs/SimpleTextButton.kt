/*
 * Draws a pill-shaped button: a gradient body whose corner radius is half its height, a centred
 * label, and the ripple. drawView passes onRippleEnd as drawRipple's full-size callback, so the
 * listener hears about it from inside a draw pass. The other state and ripple methods are aliases
 * over isRippling and startRipple.
 */
package zenvedor.snowfalllivewallpaper.customs

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.drawing.GradientRect
import zenvedor.snowfalllivewallpaper.drawing.TextLabel

/**
 * Text button drawn on the canvas, in the pattern of ImageButtonView: a tap only reports onClick,
 * the caller starts the press ripple with startRipple(), and onRippleEnd fires once the ripple
 * has grown to full size. The label comes from android:text or setText.
 */
class SimpleTextButton @JvmOverloads constructor(c: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RippleTapView(c, attrs, defStyleAttr) {
    private var text = textAttr(attrs)
    /**
     * Label size as a share of the height; at height 100 the text is 36 tall.
     */
    private var textScale = 0.36f
    private var listener: ButtonListener? = null
    private val colors = intArrayOf(R.color.brightButtons, R.color.darkButtons)

    private lateinit var body: GradientRect
    private var textDraw: TextLabel? = null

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

    fun isAnimating() = isRippling

    fun isActive() = isRippling

    fun playPressAnimation() = startRipple()

    fun toggle() = startRipple()

    override fun buildLayout(h: Float) {
        // A radius of half the height turns the ends into semicircles; height 120 gives 60.
        val radius = .5f * h
        val clickArea = RectF(0f, 0f, width.toFloat(), h)
        // The body gets a copy of the rectangle, because setClickArea keeps the original.
        body = GradientRect(context, RectF(clickArea), colors, true, radius)
        setClickArea(clickArea, radius)
        textDraw = null
    }

    override fun drawView(canvas: Canvas) {
        if (textDraw == null)
            // Centred on the view, and rebuilt lazily after setText or a new layout.
            textDraw = TextLabel(context, arrayOf(text), textScale * height, R.color.brightColor, .5f * width, .5f * height)
        body.drawRoundRect(canvas)
        textDraw?.draw(canvas)
        drawRipple(canvas) {
            listener?.onRippleEnd()
        }
    }

    override fun onTap() {
        listener?.onClick()
    }
}
