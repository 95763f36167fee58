package zenvedor.snowfalllivewallpaper.customs

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.drawing.GradientRect

/**
 * Shadow strip under a toolbar: a vertical gradient from the divider colour at the top edge to
 * transparent at the bottom.
 */
class ToolbarShadowView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var viewWidth = 0
    private lateinit var shade: GradientRect

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (viewWidth != width) {
            viewWidth = width
            shade = GradientRect(context, RectF(0f, 0f, width.toFloat(), height.toFloat()),
                intArrayOf(R.color.divider, android.R.color.transparent), false)
        }
        if (viewWidth == 0) return
        shade.drawRect(canvas)
    }
}
