/*
 * Draws a taller navigation row: a divider line at the top, a vector icon at a left margin, a main
 * label with two sub lines under it, and a ripple over the row. Taps and ripple completion go to a
 * Listener. onDraw builds all geometry on the first draw with a new non-zero width. setTexts can
 * replace the labels later, and its text changes show without any change of width. The labels are
 * nullable, so setTexts may run before that first draw, but ripple stays lateinit and startRipple
 * needs the draw to have happened.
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
import zenvedor.snowfalllivewallpaper.drawing.SolidRect
import zenvedor.snowfalllivewallpaper.drawing.TextLabel

class PremiumNavItemView @JvmOverloads constructor(c: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(c, attrs, defStyleAttr) {
    private var pressed = false
    private var ready = false

    var iconRes: Int = 0
    var text: String = ""
    /**
     * Always holds two entries, and init, setTexts and the sub label all use indexes 0 and 1.
     * Entries are replaced in place, so the array object itself never changes.
     */
    var subText: Array<String> = arrayOf("", "")
    var marginLeft: Int = 0
    private var listener: Listener? = null
    /**
     * These are fractions of the view height. For a height of 200 the icon is 40 tall, the main
     * label gets 28 and the sub lines get 24.
     */
    private var iconScale = 0.2f
    private var textScale = 0.14f
    private var subTextScale = 0.12f

    /**
     * Colour resource ids passed to TextLabel.
     */
    private var textColor = R.color.navItemText
    private var subTextColor = R.color.subNavItemText

    private var viewWidth = 0
    private var viewHeight = 0
    /**
     * Holds the full scaled icon width. It is a field because setTexts needs it to place the
     * labels after the icon, and it stays 0 until the first sized draw.
     */
    private var iconWidth = 0f

    private lateinit var icon: VectorDrawableCompat
    private lateinit var ripple: RevealCircle
    private var textDraw: TextLabel? = null
    private var subTextDraw: TextLabel? = null
    private lateinit var clickArea: RectF
    private lateinit var divider: SolidRect

    interface Listener {
        fun onRippleEnd()
        fun onClick()
    }

    init {
        if (attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.PremiumNavItemView)
            this.iconRes = ta.getResourceId(R.styleable.PremiumNavItemView_iconRes, 0)
            this.text = ta.getString(R.styleable.PremiumNavItemView_text) ?: ""
            this.subText[0] = ta.getString(R.styleable.PremiumNavItemView_subText1) ?: ""
            this.subText[1] = ta.getString(R.styleable.PremiumNavItemView_subText2) ?: ""
            this.marginLeft = ta.getDimensionPixelSize(R.styleable.PremiumNavItemView_marginLeft, 0)
            ta.recycle()
        }
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun startRipple() {
        ripple.setCenter(clickArea.centerX(), clickArea.centerY())
        ripple.setRunning(true)
        invalidate()
    }

    /**
     * Rebuilds both labels only when the main text or either sub line differs, and newSubText
     * needs at least two entries. If called before the first draw, viewHeight is 0 and the labels get
     * size 0. onDraw then replaces them from the stored strings once the width is known.
     */
    fun setTexts(mainText: String, newSubText: Array<String>) {
        // Compares against the stored strings, so a repeat call with the same values rebuilds
        // nothing. An array shorter than two throws here.
        if (text != mainText || newSubText[0] != subText[0] || newSubText[1] != subText[1]) {
            text = mainText
            textDraw = null
            textDraw = TextLabel(
                context,
                arrayOf(text),
                viewHeight*textScale,
                textColor,
                1.25f*marginLeft + iconWidth,
                0.50f*viewHeight,
                false
            )
            // Copies the entries instead of keeping the caller's array, so later edits to
            // newSubText do not reach subText.
            subText[0] = newSubText[0]
            subText[1] = newSubText[1]
            subTextDraw = null
            subTextDraw = TextLabel(
                context,
                subText,
                viewHeight*subTextScale,
                subTextColor,
                1.25f*marginLeft + iconWidth,
                0.74f*viewHeight,
                false
            )
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (viewWidth != this.getWidth()) {
            viewWidth = this.getWidth()
            viewHeight = this.getHeight()
            // Throws if create returns null. The icon is rebuilt on each width change and is never
            // mutated or tinted.
            icon = VectorDrawableCompat.create(context.resources, iconRes, null)!!
            // Unlike NavItemView, this holds the full icon width. E.g. height 200, square icon:
            // iconWidth 40, halfIconHeight 20. marginLeft 30 gives bounds (10, 86, 50, 126), centred
            // slightly below the middle at 0.53 of the height.
            iconWidth = viewHeight*iconScale*icon.intrinsicWidth/icon.intrinsicHeight
            val halfIconHeight = 0.5f*viewHeight*iconScale
            icon.setBounds(
                (marginLeft - 0.5f*iconWidth).toInt(),
                (0.53f * viewHeight - halfIconHeight).toInt(),
                (marginLeft + 0.5f*iconWidth).toInt(),
                (0.53f * viewHeight + halfIconHeight).toInt()
            )
            // Both labels start at 1.25*marginLeft + iconWidth. marginLeft 30 and iconWidth 40
            // give 77.5, which is 27.5 past the icon's right edge at 50. For a height of 200 the
            // main line sits at y 100 and the sub lines at 148.
            textDraw = TextLabel(
                context,
                arrayOf(text),
                viewHeight*textScale,
                textColor,
                1.25f*marginLeft + iconWidth,
                0.50f*viewHeight,
                false
            )
            subTextDraw = TextLabel(
                context,
                subText,
                viewHeight*subTextScale,
                subTextColor,
                1.25f*marginLeft + iconWidth,
                0.74f*viewHeight,
                false
            )
            // A one-pixel strip across the top edge. It is drawn first, so everything else paints
            // over it.
            divider = SolidRect(
                context,
                RectF(0f, 0f, viewWidth.toFloat(), 1f),
                R.color.divider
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
        // A non-zero viewWidth means the branch above ran, so divider, icon and ripple are set.
        // The null-safe calls are needed only for the labels.
        if (viewWidth != 0) {
            divider.drawRect(canvas)
            textDraw?.draw(canvas)
            subTextDraw?.draw(canvas)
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
                    // The whole view is the click area. pressed is set only here and cleared only
                    // after a click.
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
