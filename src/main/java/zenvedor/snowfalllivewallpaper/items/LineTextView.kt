/*
 * Draws a centered label between two horizontal lines that fade in toward it, with an icon
 * straddling the view's top edge. Geometry, paints and gradients are computed inside onDraw
 * whenever the width differs from the last one seen. Later draws reuse them. text is measured only
 * when that layout runs.
 */
package zenvedor.snowfalllivewallpaper.items

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

import androidx.core.content.res.ResourcesCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import zenvedor.snowfalllivewallpaper.R

class LineTextView @JvmOverloads constructor(context: Context,
                                             attributeSet: AttributeSet? = null,
                                             defStyleAttr:Int = 0): View(context, attributeSet, defStyleAttr) {
    /**
     * Set this before the first draw; its width places the label and both lines.
     */
    var text = " "

    private var leftLineRect = RectF()
    private var rightLineRect = RectF()
    private val linePaint = Paint()
    private lateinit var lineGradientLeft: LinearGradient
    private lateinit var lineGradientRight: LinearGradient
    private val textPaint = Paint()
    private var textX = 0f
    private var textY = 0f
    private var viewHeight = 0
    private var viewWidth = 0
    private lateinit var icon: VectorDrawableCompat

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Layout reruns only on a width change. At width 0 it is skipped, and so is drawing.
        if(viewWidth != width) {
            viewWidth = width
            viewHeight = height
            icon = VectorDrawableCompat.create(this.context.resources, R.drawable.premium, null)!!
            // The icon is 85% of the view height tall and keeps its aspect ratio: height 100 with
            // a 24×24 icon gives 85 px wide.
            val iconWidth = 0.85f * viewHeight * icon.intrinsicWidth / icon.intrinsicHeight
            // Centered horizontally and spanning −42.5% to +42.5% of the height, so its upper half
            // lies above the view.
            icon.setBounds((viewWidth * 0.5f - iconWidth * 0.5f).toInt(), (-viewHeight * 0.85f * 0.5f).toInt(), (viewWidth * 0.5f + iconWidth * 0.5f).toInt(), (viewHeight * 0.85f * 0.5f).toInt())
            textPaint.typeface = ResourcesCompat.getFont(context, R.font.poppins)
            textPaint.textSize = viewHeight * 0.5f
            textPaint.color = ResourcesCompat.getColor(resources, R.color.darkButtons, null)
            val textWidth = textPaint.measureText(text)

            // Centers the text; its baseline sits on the bottom edge and its size is half the
            // height.
            textX = viewWidth * 0.5f - textWidth * 0.5f
            textY = viewHeight.toFloat()

            leftLineRect = RectF(0f, viewHeight * 0.8f, textX - viewWidth * 0.016f, viewHeight * 0.84f)
            lineGradientLeft = LinearGradient(leftLineRect.left, leftLineRect.centerY(),
                                          leftLineRect.right, leftLineRect.centerY(),
                                          Color.TRANSPARENT, ResourcesCompat.getColor(resources, R.color.darkButtons, null), Shader.TileMode.CLAMP)
            rightLineRect = RectF(textX + textWidth + viewWidth * 0.016f, viewHeight * 0.80f, viewWidth.toFloat(), viewHeight * 0.84f)
            lineGradientRight = LinearGradient(rightLineRect.left, rightLineRect.centerY(),
                                           rightLineRect.right, rightLineRect.centerY(),
                                           ResourcesCompat.getColor(resources, R.color.darkButtons, null), Color.TRANSPARENT, Shader.TileMode.CLAMP)
            linePaint.isDither = true
        }
        // Guards the lateinit fields, which stay unset until a layout has run at a nonzero width.
        if(viewWidth!=0){
            icon.draw(canvas)
            linePaint.shader = lineGradientLeft
            canvas.drawRect(leftLineRect, linePaint)
            linePaint.shader = lineGradientRight
            canvas.drawRect(rightLineRect, linePaint)
            canvas.drawText(text, textX, textY, textPaint)
        }
    }
}
