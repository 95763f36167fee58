/*
 * Keeps value as a float in the units of the range. moveTo maps a touch x to that value, and
 * valueToX maps it back on every draw, so the fill and the pill always follow value. refresh reads
 * the first bound pref in the order qf, qi, qmf, qmi, while save writes every bound pref, so
 * binding more than one writes the same value to each.
 */
package zenvedor.snowfalllivewallpaper.customs

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.drawing.SlidePill
import zenvedor.snowfalllivewallpaper.drawing.SolidRect
import zenvedor.snowfalllivewallpaper.drawing.TextLabel
import kotlin.math.roundToInt

/**
 * Horizontal slider over the [min, max] given to setRange, bound to one pref: a FloatPref (setQF),
 * an IntPref (setQI), or slot myId of a per-mode pref (setQMF, setQMI, after setMyId). Dragging
 * moves the pill; on release the value is written to the pref, rounded for the int prefs, and
 * onChanged is reported. The title comes from setText or android:text.
 */
class SpaceBarView @JvmOverloads constructor(c: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : CanvasView(c, attrs, defStyleAttr) {
    private var text = textAttr(attrs)
    private var myId = 0
    /**
     * 0 to 1 until setRange is called; the array passed in is stored as it is.
     */
    private var range = floatArrayOf(0f, 1f)
    private var qf: PrefsStore.FloatPref? = null
    private var qi: PrefsStore.IntPref? = null
    private var qmf: PrefsStore.FloatIndexedPref? = null
    private var qmi: PrefsStore.IntIndexedPref? = null
    private var listener: Listener? = null
    private var value = 0f
    private var dragging = false
    /**
     * Pixel ends of the track, set in buildLayout; moveTo and valueToX both map through them.
     */
    private var trackStart = 0f
    private var trackEnd = 0f

    private var textDraw: TextLabel? = null
    private lateinit var track: SolidRect
    private lateinit var fill: SolidRect
    private lateinit var pill: SlidePill

    interface Listener {
        fun onChanged()
    }

    fun setMyId(id: Int) {
        myId = id
    }

    fun setRange(minMax: FloatArray) {
        range = minMax
        invalidate()
    }

    fun setQF(pref: PrefsStore.FloatPref) {
        qf = pref
        refresh()
    }

    fun setQI(pref: PrefsStore.IntPref) {
        qi = pref
        refresh()
    }

    fun setQMF(pref: PrefsStore.FloatIndexedPref) {
        qmf = pref
        refresh()
    }

    fun setQMI(pref: PrefsStore.IntIndexedPref) {
        qmi = pref
        refresh()
    }

    fun setText(title: String) {
        text = title
        textDraw = null
        invalidate()
    }

    fun setListener(newListener: Listener?) {
        listener = newListener
    }

    /**
     * Re-reads the bound pref, for example after a reset.
     */
    fun refresh() {
        // Example: a bound IntPref holding 3 gives 3f; with nothing bound, value falls back to the
        // range minimum.
        value = qf?.get() ?: qi?.get()?.toFloat() ?: qmf?.get(myId) ?: qmi?.get(myId)?.toFloat() ?: range[0]
        invalidate()
    }

    private fun save() {
        qf?.set(value)
        // Int prefs are rounded: 2.5 becomes 3, and 2.4 becomes 2.
        qi?.set(value.roundToInt())
        qmf?.set(value, myId)
        qmi?.set(value.roundToInt(), myId)
    }

    private fun moveTo(x: Float) {
        // Example: track 50 to 550 and a touch at 300 give share 0.5, which is value 5 for range 0
        // to 10; touches past either end are clamped.
        val share = ((x - trackStart) / (trackEnd - trackStart)).coerceIn(0f, 1f)
        value = range[0] + share * (range[1] - range[0])
        invalidate()
    }

    // A value outside the range is drawn at the nearer end of the track.
    private fun valueToX(): Float {
        val share = ((value - range[0]) / (range[1] - range[0])).coerceIn(0f, 1f)
        return trackStart + share * (trackEnd - trackStart)
    }

    // The pill's shadow is loaded at the pill's size, which must not be zero.
    override fun canBuildLayout() = height > 0

    override fun buildLayout(h: Float) {
        // Title in the upper part; track at 68% of the height, inset half a height per side.
        val y = .68f * h
        // The knob is 0.36 heights across, centred on the track line.
        val knob = .36f * h
        trackStart = .5f * h
        trackEnd = width - .5f * h
        track = SolidRect(context, RectF(trackStart, y - .04f * h, trackEnd, y + .04f * h), R.color.passiveButtons, .04f * h)
        // The fill starts with zero width; drawView moves its right edge to the pill every frame.
        fill = SolidRect(context, RectF(trackStart, y - .04f * h, trackStart, y + .04f * h), R.color.darkButtons, .04f * h)
        val pillRect = RectF(trackStart - .5f * knob, y - .5f * knob, trackStart + .5f * knob, y + .5f * knob)
        pill = SlidePill(this, pillRect, RectF(pillRect), intArrayOf(R.color.brightButtons, R.color.darkButtons),
            "drawables/pill_shadow.png", floatArrayOf(.5f, .5f, .8f, .8f))
        textDraw = null
    }

    override fun drawView(canvas: Canvas) {
        if (textDraw == null)
            // The title starts half a height from the left, at 0.3 heights down, and is 0.26
            // heights tall.
            textDraw = TextLabel(context, arrayOf(text), .26f * height, R.color.navItemText, .5f * height, .3f * height, false)
        val x = valueToX()
        // Positions are set during the draw rather than in moveTo, so they also follow refresh and
        // range changes.
        fill.setRight(x)
        pill.setPosition(x)
        textDraw?.draw(canvas)
        track.drawRoundRect(canvas)
        fill.drawRoundRect(canvas)
        pill.draw(canvas)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (viewWidth > 0 && event != null) {
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    dragging = true
                    // Keeps a scrolling parent from taking the drag over.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    // A down jumps the pill straight to the touch point.
                    moveTo(event.x)
                }
                MotionEvent.ACTION_MOVE -> if (dragging) moveTo(event.x)
                MotionEvent.ACTION_UP -> {
                    // Only a drag that started here is saved, once per release and not on each
                    // move.
                    if (dragging) {
                        dragging = false
                        moveTo(event.x)
                        save()
                        listener?.onChanged()
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    // An interrupted drag is dropped, and the stored value is shown again.
                    dragging = false
                    refresh()
                }
            }
        }
        // Always consumes the event, so moves and the up keep arriving here.
        return true
    }
}
