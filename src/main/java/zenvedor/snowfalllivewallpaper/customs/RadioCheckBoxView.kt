package zenvedor.snowfalllivewallpaper.customs

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.drawing.RevealCircle
import zenvedor.snowfalllivewallpaper.drawing.SolidRect
import zenvedor.snowfalllivewallpaper.drawing.TextLabel

/**
 * One option of a radio group sharing an IntPref; it shows as selected while pref.get() equals
 * myId. A tap only reports onSelected: the caller writes the pref and refreshes the group. The
 * press ripple starts after the report, and onRun stays true until it has faded.
 */
class RadioCheckBoxView @JvmOverloads constructor(c: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(c, attrs, defStyleAttr) {
    private var text = ""
    private var myId = 0
    private var pref: PrefsStore.IntPref? = null
    private var listener: Listener? = null
    private var selected = false
    private var viewWidth = 0
    private var pressed = false

    private lateinit var clickArea: RectF
    private lateinit var textDraw: TextLabel
    private lateinit var ring: SolidRect
    private lateinit var dot: SolidRect
    // Null until the first draw; the group reads onRun of options that were never drawn.
    private var ripple: RevealCircle? = null

    init {
        if (attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
            text = ta.getString(0) ?: ""
            ta.recycle()
        }
    }

    interface Listener {
        fun onSelected()
    }

    val onRun: Boolean get() = ripple?.isRunning() == true

    fun setMyId(id: Int) {
        myId = id
    }

    fun setMemI(newPref: PrefsStore.IntPref) {
        pref = newPref
    }

    fun setListener(newListener: Listener?) {
        listener = newListener
    }

    fun refresh() {
        selected = pref?.get() == myId
        invalidate()
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (viewWidth != width) {
            viewWidth = width
            val h = height.toFloat()
            // A ring 40% of the height wide, centred half a height from the start, with the label
            // after it.
            val side = .4f * h
            val ringRect = RectF(.5f * h - .5f * side, .5f * h - .5f * side, .5f * h + .5f * side, .5f * h + .5f * side)
            ring = SolidRect(context, ringRect, R.color.passiveText, .5f * side)
            ring.setOutlineWidth(.08f * side)
            dot = SolidRect(context, RectF(ringRect).apply { inset(.25f * side, .25f * side) }, R.color.darkButtons, .25f * side)
            textDraw = TextLabel(context, arrayOf(text), .3f * h, R.color.navItemText, h, .5f * h, false)
            clickArea = RectF(0f, 0f, width.toFloat(), h)
            ripple = RevealCircle(context, clickArea, R.color.rippleNeutral, 0f, 0f)
        }
        if (viewWidth == 0) return
        ring.drawRoundRect(canvas)
        if (selected) dot.drawRoundRect(canvas)
        textDraw.draw(canvas)
        ripple?.draw(canvas, this) {}
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (viewWidth > 0 && event != null) {
            when (event.action and 255) {
                MotionEvent.ACTION_DOWN -> {
                    if (!onRun && clickArea.contains(event.x, event.y)) pressed = true
                }
                MotionEvent.ACTION_UP -> {
                    if (pressed && clickArea.contains(event.x, event.y)) {
                        pressed = false
                        // Reported before the ripple starts, so this option's own onRun is still
                        // false when the group checks it.
                        listener?.onSelected()
                        ripple?.setCenter(clickArea.centerX(), clickArea.centerY())
                        ripple?.setRunning(true)
                        invalidate()
                    }
                }
            }
        }
        return true
    }
}
