/*
 * Title bar that draws its title at the start and a fixed Close label in a cell at the end, with
 * the ripple over that cell. Unlike SimpleTextButton, the tap starts the ripple itself, and
 * onClose is reported from drawRipple's full-size callback, so the listener runs during a draw
 * after the ripple has grown.
 */
package zenvedor.snowfalllivewallpaper.customs

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.drawing.TextLabel

/**
 * Title bar with one close control at its end. The title comes from android:text. A tap on the
 * control starts its ripple, and onClose is reported when the ripple reaches full size.
 */
class SmallToolbarView @JvmOverloads constructor(c: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RippleTapView(c, attrs, defStyleAttr) {
    private val title = textAttr(attrs)
    private var listener: OnCloseListener? = null

    private lateinit var titleDraw: TextLabel
    private lateinit var closeDraw: TextLabel

    interface OnCloseListener {
        fun onClose()
    }

    fun setOnCloseListener(listener: OnCloseListener?) {
        this.listener = listener
    }

    /**
     * True while the close control's ripple runs, that is between the tap and onClose.
     */
    fun isExpanded() = isRippling

    override fun buildLayout(h: Float) {
        // The close control is a cell 2.5 heights wide at the end of the bar.
        val closeArea = RectF(width - 2.5f * h, 0f, width.toFloat(), h)
        // The title starts 0.4 heights from the left, is vertically centred and is 0.4 heights
        // tall.
        titleDraw = TextLabel(context, arrayOf(title), .4f * h, R.color.navItemText, .4f * h, .5f * h, false)
        closeDraw = TextLabel(context, arrayOf("Close"), .34f * h, R.color.passiveText, closeArea.centerX(), .5f * h)
        setClickArea(closeArea, .5f * h)
    }

    override fun drawView(canvas: Canvas) {
        titleDraw.draw(canvas)
        closeDraw.draw(canvas)
        drawRipple(canvas) {
            listener?.onClose()
        }
    }

    override fun onTap() = startRipple()
}
