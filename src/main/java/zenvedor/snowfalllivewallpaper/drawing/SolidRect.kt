/*
 * Fills or outlines a RectF with one anti-aliased paint, as a plain or rounded rectangle. Colours
 * come either as resource ids, through the constructor and setColorRes, or as packed colour ints
 * through setColor. The rect is held by reference, so setRight and changes made through getRect
 * alter what is drawn.
 */
package zenvedor.snowfalllivewallpaper.drawing

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.core.content.res.ResourcesCompat

class SolidRect constructor(
  private val context: Context,
  private val rect: RectF,
  color:Int,
  private var radius:Float = 0f
  ) {

  private val paint = Paint()

  init {
    paint.style = Paint.Style.FILL
    paint.isAntiAlias = true
    paint.color = ResourcesCompat.getColor(context.resources, color, null)
  }

  fun setColor(color:Int) {
    // Takes a colour value directly, unlike setColorRes, which resolves a resource id.
    paint.color = color
  }

  fun setColorRes(color:Int) {
    paint.color = ResourcesCompat.getColor(context.resources, color, null)
  }

  fun drawRect(canvas:Canvas) {
    canvas.drawRect(rect, paint)
  }

  fun drawRoundRect(canvas: Canvas) {
    canvas.drawRoundRect(rect, radius, radius, paint)
  }

  fun getRect() = rect

  fun setRight(right:Float) {
    rect.right = right
  }

  fun setRadius(radius:Float) {
    this.radius = radius
  }

  /**
   * A stroke is centred on the rect's edge, so half of its width lies outside rect.
   */
  fun setOutlineWidth(width:Float) {
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = width
  }
}
