/*
 * Draws one gradient strip filling the whole view. It is rebuilt only when the width changes,
 * because CanvasView compares width alone, and drawRect paints it over the full bounds without
 * rounded corners.
 */
package zenvedor.snowfalllivewallpaper.customs

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.drawing.GradientRect

/**
 * Shadow strip under a toolbar: a vertical gradient from the divider colour at the top edge to
 * transparent at the bottom.
 */
class ToolbarShadowView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : CanvasView(context, attrs, 0) {
    private lateinit var shade: GradientRect

    override fun buildLayout(h: Float) {
        shade = GradientRect(context, RectF(0f, 0f, width.toFloat(), h),
            intArrayOf(R.color.divider, android.R.color.transparent), false)
    }

    override fun drawView(canvas: Canvas) {
        shade.drawRect(canvas)
    }
}
