/*
 * A CanvasView that draws a label, an outlined box and, while checked, a filled mark, keeping
 * checked in step with one slot of a BoolIndexedPref. setMyId and setMemMB both call refresh, so
 * they work in either order. Until a pref is bound the box shows unchecked and taps change
 * nothing. The label is built lazily in drawView from texts, so setText and buildLayout only drop
 * it.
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
import zenvedor.snowfalllivewallpaper.drawing.SolidRect
import zenvedor.snowfalllivewallpaper.drawing.TextLabel

/**
 * Labelled checkbox bound to slot myId of a BoolIndexedPref. A tap flips the stored value itself
 * and then reports onChanged. refresh() re-reads the pref, for example after a reset.
 */
class CheckBoxView @JvmOverloads constructor(c: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : CanvasView(c, attrs, defStyleAttr) {
    /**
     * Two empty lines until setText supplies the label.
     */
    private var texts = arrayOf("", "")
    private var myId = 0
    private var pref: PrefsStore.BoolIndexedPref? = null
    private var listener: Listener? = null
    private var checked = false
    /**
     * Set on down and cleared on every up, so a tap needs a down seen by this view.
     */
    private var pressed = false

    /**
     * Nullable so it can be dropped and rebuilt with the current height on the next draw.
     */
    private var textDraw: TextLabel? = null
    private lateinit var box: SolidRect
    private lateinit var mark: SolidRect

    interface Listener {
        fun onChanged()
    }

    fun setMyId(id: Int) {
        myId = id
        refresh()
    }

    /**
     * One or two lines, drawn at the start of the view.
     */
    fun setText(newTexts: Array<String>) {
        texts = newTexts
        textDraw = null
        invalidate()
    }

    fun setMemMB(newPref: PrefsStore.BoolIndexedPref) {
        pref = newPref
        refresh()
    }

    fun setListener(newListener: Listener?) {
        listener = newListener
    }

    fun refresh() {
        // With no pref bound, the box shows unchecked.
        checked = pref?.get(myId) ?: false
        invalidate()
    }

    override fun buildLayout(h: Float) {
        // The box side is 40% of the height, centred vertically and 0.3 heights from the end.
        val side = .4f * h
        // Worked example: height 100 and width 600 give side 40, with the box spanning x 530 to
        // 570 and y 30 to 70.
        val boxRect = RectF(width - .3f * h - side, .5f * h - .5f * side, width - .3f * h, .5f * h + .5f * side)
        box = SolidRect(context, boxRect, R.color.passiveText, .2f * side)
        box.setOutlineWidth(.08f * side)
        // The mark is inset by a quarter side; in the example it spans 540 to 560 and 40 to 60.
        mark = SolidRect(context, RectF(boxRect).apply { inset(.25f * side, .25f * side) }, R.color.darkButtons, .1f * side)
        textDraw = null
    }

    override fun drawView(canvas: Canvas) {
        if (textDraw == null)
            // The text starts 0.3 heights from the left edge, is centred vertically and is 0.3
            // heights tall.
            textDraw = TextLabel(context, texts, .3f * height, R.color.navItemText, .3f * height, .5f * height, false)
        textDraw?.draw(canvas)
        box.drawRoundRect(canvas)
        if (checked) mark.drawRoundRect(canvas)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (viewWidth > 0 && event != null) {
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> pressed = true
                MotionEvent.ACTION_UP -> {
                    // The lift must fall inside the view's bounds; a press dragged out and
                    // released there is no tap.
                    if (pressed && event.x in 0f..width.toFloat() && event.y in 0f..height.toFloat()) {
                        // Without a pref the tap is ignored and no listener fires; the stored
                        // value changes before onChanged runs.
                        pref?.let {
                            checked = !checked
                            it.set(checked, myId)
                            invalidate()
                            listener?.onChanged()
                        }
                    }
                    pressed = false
                }
            }
        }
        // Always consumes the event, so the up arrives here after the down.
        return true
    }
}
