/*
 * Builds an anti-aliased paint whose shader is a linear gradient across rect, running left to
 * right through its vertical centre or top to bottom through its horizontal centre, and fills rect
 * with it as a plain or rounded rectangle. Colours arrive as resource ids and are resolved through
 * the context. They sit at evenly spaced stops fixed at construction, and setColors swaps the
 * colours while keeping those stops.
 */
package zenvedor.snowfalllivewallpaper.drawing

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import androidx.core.content.res.ResourcesCompat

class GradientRect constructor(
    private val context: Context,
    val rect: RectF,
    colors: IntArray,
    private val horizontal: Boolean = true,
    private val cornerRadius: Float = 0f
) {

  private val paint = Paint()
  private var gradient:LinearGradient
  private val positions:FloatArray

  init {
    val size = colors.size
    var c = IntArray(size){i-> resolveColor(colors[i])}
    // Stops are spaced evenly from 0 to 1, so with 3 colours d is 0.5 and the stops are 0, 0.5 and
    // 1.
    val d = 1f/(size-1).toFloat()
    positions = FloatArray(size){i-> i*d}
    gradient = if (horizontal) LinearGradient(rect.left, rect.centerY(), rect.right, rect.centerY(), c, positions, Shader.TileMode.CLAMP)
    else LinearGradient(rect.centerX(), rect.top, rect.centerX(), rect.bottom, c, positions, Shader.TileMode.CLAMP)
    paint.isAntiAlias = true
    paint.isDither = true
    paint.shader = gradient
  }

  /**
   * The argument is treated as a colour resource id, not a packed ARGB value.
   */
  fun resolveColor(color: Int) = ResourcesCompat.getColor(context.resources, color, null)

  fun drawRect(canvas: Canvas) {
    canvas.drawRect(rect, paint)
  }

  fun drawRoundRect(canvas: Canvas) {
    canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
  }

  /**
   * The stops from the constructor are reused, so the new array needs the same length as the
   * original one. The gradient is rebuilt from rect's coordinates at the time of the call.
   */
  fun setColors(colors: IntArray) {
    val size = colors.size
    var c = IntArray(size){i-> resolveColor(colors[i])}
    gradient = if (horizontal) LinearGradient(rect.left, rect.centerY(), rect.right, rect.centerY(), c, positions, Shader.TileMode.CLAMP)
    else LinearGradient(rect.centerX(), rect.top, rect.centerX(), rect.bottom, c, positions, Shader.TileMode.CLAMP)
    paint.shader = gradient
  }
}
