/*
 * Draws a radio option: a ring, a dot while selected, a label, and the press ripple from
 * RippleTapView. Unlike CheckBoxView, setMyId and setMemI do not refresh, so the caller must call
 * refresh after binding before the dot can show. Selection only changes through refresh, after the
 * caller has written the shared pref.
 */
package zenvedor.snowfalllivewallpaper.customs

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.drawing.SolidRect
import zenvedor.snowfalllivewallpaper.drawing.TextLabel

/**
 * One option of a radio group sharing an IntPref; it shows as selected while pref.get() equals
 * myId. A tap only reports onSelected: the caller writes the pref and refreshes the group. The
 * press ripple starts after the report, and isRippling stays true until it has faded.
 */
class RadioCheckBoxView @JvmOverloads constructor(c: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RippleTapView(c, attrs, defStyleAttr) {
    /**
     * Read once at construction; the label has no setter.
     */
    private val text = textAttr(attrs)
    private var myId = 0
    private var pref: PrefsStore.IntPref? = null
    private var listener: Listener? = null
    private var selected = false

    private lateinit var textDraw: TextLabel
    private lateinit var ring: SolidRect
    private lateinit var dot: SolidRect

    interface Listener {
        fun onSelected()
    }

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
        // With no pref, the null result never equals myId, so the option shows unselected.
        selected = pref?.get() == myId
        invalidate()
    }

    override fun buildLayout(h: Float) {
        // A ring 40% of the height wide, centred half a height from the start, with the label
        // after it.
        val side = .4f * h
        // At height 100, side is 40, so the ring spans 30 to 70 on both axes; radius 20 is half
        // the side, which makes it a circle.
        val ringRect = RectF(.5f * h - .5f * side, .5f * h - .5f * side, .5f * h + .5f * side, .5f * h + .5f * side)
        ring = SolidRect(context, ringRect, R.color.passiveText, .5f * side)
        ring.setOutlineWidth(.08f * side)
        // The dot is inset by 10 to span 40 to 60, and its radius of 10 again makes it a circle.
        dot = SolidRect(context, RectF(ringRect).apply { inset(.25f * side, .25f * side) }, R.color.darkButtons, .25f * side)
        // The label starts one height from the left, past the ring.
        textDraw = TextLabel(context, arrayOf(text), .3f * h, R.color.navItemText, h, .5f * h, false)
        // The whole view is the tap area, and the ripple corners are square.
        setClickArea(RectF(0f, 0f, width.toFloat(), h), 0f)
    }

    override fun drawView(canvas: Canvas) {
        ring.drawRoundRect(canvas)
        if (selected) dot.drawRoundRect(canvas)
        textDraw.draw(canvas)
        drawRipple(canvas)
    }

    override fun onTap() {
        // Reported before the ripple starts, so this option's own isRippling is still false when the
        // group checks it.
        listener?.onSelected()
        startRipple()
    }
}
