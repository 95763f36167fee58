/*
 * Draws a navigation row with a vector icon at a left margin, a single-line label after it and a
 * ripple over the whole row. Taps and ripple completion go to a Listener. All geometry is built in
 * onDraw on the first draw with a new non-zero width, from the iconRes, text and marginLeft held
 * at that moment. startRipple and isRippling use the ripple made there, so they need that draw to
 * have happened first.
 */
package zenvedor.snowfalllivewallpaper.customs

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.drawing.RevealCircle
import zenvedor.snowfalllivewallpaper.drawing.TextLabel

class NavItemView @JvmOverloads constructor(c: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(c, attrs, defStyleAttr) {
    private var pressed = false
    private var ready = false

    /**
     * iconRes, text and marginLeft are read only when onDraw rebuilds for a new width. Changing
     * them later shows nothing until the width changes.
     */
    var iconRes: Int = 0
    var text: String = ""
    var marginLeft: Int = 0
    private var listener: Listener? = null
    /**
     * Both are fractions of the view height. A height of 100 gives an icon 40 tall and passes 26
     * to the label.
     */
    private var iconScale = 0.4f
    private var textScale = 0.26f

    /**
     * A colour resource id handed to TextLabel, not a resolved colour.
     */
    private var textColor = R.color.navItemText

    private var viewWidth = 0
    private var viewHeight = 0

    private lateinit var icon: VectorDrawableCompat
    private lateinit var ripple: RevealCircle
    private lateinit var clickArea: RectF
    private lateinit var textDraw: TextLabel

    interface Listener {
        fun onRippleEnd()
        fun onClick()
    }

    init {
        if (attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.NavItemView)
            this.iconRes = ta.getResourceId(R.styleable.NavItemView_iconRes, 0)
            this.text = ta.getString(R.styleable.NavItemView_text) ?: ""
            this.marginLeft = ta.getDimensionPixelSize(R.styleable.NavItemView_marginLeft, 0)
            ta.recycle()
        }
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * ripple and clickArea are lateinit, so a call before the first sized draw throws.
     */
    fun startRipple() {
        ripple.setCenter(clickArea.centerX(), clickArea.centerY())
        ripple.setRunning(true)
        invalidate()
    }

    fun isRippling(): Boolean {
        return ripple.isRunning()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (viewWidth != this.getWidth()) {
            viewWidth = this.getWidth()
            viewHeight = this.getHeight()
            // Throws if create returns null, so iconRes must name a vector drawable. A new
            // drawable is made on each width change and is neither mutated nor tinted.
            icon = VectorDrawableCompat.create(context.resources, iconRes, null)!!
            // E.g. height 100, square icon: halfIconWidth and halfIconHeight are 20. With marginLeft 40 the
            // bounds are (20, 30, 60, 70), so marginLeft is the icon's centre, not its left edge.
            val halfIconWidth = 0.5f*viewHeight*iconScale*icon.intrinsicWidth/icon.intrinsicHeight
            val halfIconHeight = 0.5f*viewHeight*iconScale
            icon.setBounds(
                (marginLeft - halfIconWidth).toInt(),
                (0.5f * viewHeight - halfIconHeight).toInt(),
                (marginLeft + halfIconWidth).toInt(),
                (0.5f * viewHeight + halfIconHeight).toInt()
            )
            // Text starts right of the icon.
            val textOffsetX = 1.25f * marginLeft + 2f * halfIconWidth
            textDraw = TextLabel(
                context,
                arrayOf(text),
                viewHeight*textScale,
                textColor,
                textOffsetX,
                0.5f*viewHeight,
                false
            )
            clickArea = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
            ripple = RevealCircle(
                context,
                clickArea,
                R.color.rippleNeutral,
                0f,
                0f
            )
            ready = true
        }
        // A non-zero viewWidth means the branch above ran, so textDraw, icon and ripple are all
        // initialised. In this draw order the ripple paints over the label and the icon.
        if (viewWidth != 0) {
            textDraw.draw(canvas)
            icon.draw(canvas)
            ripple.draw(canvas, this) {
                listener?.onRippleEnd()
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (ready && event != null) {
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    // clickArea spans the whole view, so this tests whether the touch is inside
                    // the view. pressed is set only here and cleared only after a click.
                    if (clickArea.contains(event.x, event.y)) {
                        pressed = true
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (pressed) {
                        if (clickArea.contains(event.x, event.y)) {
                            listener?.onClick()
                            pressed = false
                        }
                    }
                }
            }
        } // Consume event.
        // Returning true for the down as well keeps ACTION_UP coming to this view.
        return true
    }
}
