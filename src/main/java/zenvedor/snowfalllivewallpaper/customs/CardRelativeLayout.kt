/*
 * Clips drawn children to a rounded rectangle that is recomputed from the current size on every
 * dispatchDraw, so it follows size changes without any layout callback. For example, width 1000,
 * height 2000 and margin 20 give a clip from 20,20 to 980,1980. Both setters invalidate, so a new
 * radius or margin shows on the next frame.
 */
package zenvedor.snowfalllivewallpaper.customs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.RelativeLayout

/**
 * RelativeLayout that clips its children to a rounded rect with cornerRadius, inset by margin on
 * every side. The background is drawn outside the clip, so it keeps its own radius.
 */
class CardRelativeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
    private var cornerRadius = 0f
    private var margin = 0f
    private val clipPath = Path()
    private val clipRect = RectF()

    fun setCornerRadius(radius: Float) {
        cornerRadius = radius
        invalidate()
    }

    fun setMargin(margin: Float) {
        this.margin = margin
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        clipRect.set(margin, margin, width - margin, height - margin)
        clipPath.reset()
        clipPath.addRoundRect(clipRect, cornerRadius, cornerRadius, Path.Direction.CW)
        // save and restoreToCount confine the clip to the children, so drawing that follows, such
        // as foreground or scroll bars, is not clipped.
        val count = canvas.save()
        canvas.clipPath(clipPath)
        super.dispatchDraw(canvas)
        canvas.restoreToCount(count)
    }
}
