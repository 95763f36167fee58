/*
 * Draws a gradient-filled circle, with a diameter equal to rect's height and centred in rect, and
 * draws a ShadowImage over it. Callers fill getTargetRect, call setAnimating(true), then call
 * animate once per frame until onAnimationEnd fires. Each animate step moves rect, re-centres the
 * gradient and the shadow through setPosition, and invalidates the view. The RectF passed in is
 * moved in place, so any other holder sees the changes.
 */
package zenvedor.snowfalllivewallpaper.drawing

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import androidx.core.content.res.ResourcesCompat

class SlidePill constructor(
  private val view: View,
  private val rect: RectF,
  rectOnScreen: RectF,
  private val colors: IntArray,
  shadowPath: String,
  shadowPos: FloatArray,
  private val horizontal: Boolean = true,
) {

  private val paint = Paint()
  private var gradient: LinearGradient
  private val positions: FloatArray
  private val targetRect = RectF()
  private var velocity = 0f
  private var phase = 0
  private var animating = false
  private var shadowVisible = true
  private val shadow: ShadowImage

  init {
    // With 2 colours d is 1 and the stops are 0 and 1.
    val d = 1f / (colors.size - 1).toFloat()
    val c = IntArray(colors.size) { i -> resolveColor(colors[i]) }
    positions = FloatArray(colors.size) { i -> i * d }
    gradient = if (horizontal) LinearGradient(
      rect.left,
      rect.centerY(),
      rect.right,
      rect.centerY(),
      c,
      positions,
      Shader.TileMode.CLAMP
    )
    else LinearGradient(
      rect.centerX(),
      rect.top,
      rect.centerX(),
      rect.bottom,
      c,
      positions,
      Shader.TileMode.CLAMP
    )
    paint.isAntiAlias = true
    paint.isDither = true
    paint.shader = gradient
    shadow = ShadowImage(view, rectOnScreen, shadowPath, shadowPos)
  }

  fun animate(view: View, onAnimationEnd: () -> Unit) {
    if (animating) {
      when (phase) {
        // first frame: pick a step towards the target and make it
        0 -> {
          // The step is fixed at 7.5% of the initial gap, so the pill moves at constant speed. On
          // the 14th frame it passes the target, since 0.075 times 14 is 1.05, and then it snaps
          // to the target.
          velocity = .075f * (targetRect.right - rect.right)
          rect.offset(velocity, 0f)
          phase++
        }
        // keep stepping until the target is passed, then snap to it
        1 -> {
          rect.offset(velocity, 0f)
          // The sign of velocity sets the direction. A zero gap gives zero velocity, which takes
          // the second branch and ends on the next frame. The snap copies the whole targetRect,
          // including its height and top.
          if (velocity > 0f && rect.right > targetRect.right) {
            rect.set(targetRect)
            phase = 0
            animating = false
            onAnimationEnd()
          } else if (velocity <= 0f && rect.right <= targetRect.right) {
            rect.set(targetRect)
            phase = 0
            animating = false
            onAnimationEnd()
          }
        }
      }
      // The gradient and the shadow follow the pill to its new place.
      setPosition(rect.centerX())
      view.invalidate()
    }
  }

  fun resolveColor(color: Int) = ResourcesCompat.getColor(view.context.resources, color, null)

  fun draw(canvas: Canvas) {
    // Only a circle is drawn. Any part of rect wider than its height affects only where the
    // gradient spans.
    canvas.drawCircle(rect.centerX(), rect.centerY(), .5f*rect.height(), paint)
    if (shadowVisible) shadow.draw(canvas)
  }

  fun getTargetRect() = targetRect

  fun isAnimating() = animating

  fun setAnimating(state:Boolean) {
    animating = state
  }

  /**
   * Rebuilds the gradient from the constructor's colours, so colours passed earlier to setColors
   * are replaced on the next move.
   */
  fun setPosition(x: Float) {
    val w2 = .5f*rect.width()
    rect.left = x-w2
    rect.right = x+w2
    shadow.setCenterX(x)
    setColors(colors)
  }

  /**
   * This parameter shadows the colours field. Its length has to match the stops computed in the
   * constructor.
   */
  fun setColors(colors: IntArray) {
    val c = IntArray(colors.size) { i -> resolveColor(colors[i]) }
    gradient = if (horizontal) LinearGradient(
      rect.left,
      rect.centerY(),
      rect.right,
      rect.centerY(),
      c,
      positions,
      Shader.TileMode.CLAMP
    )
    else LinearGradient(
      rect.centerX(),
      rect.top,
      rect.centerX(),
      rect.bottom,
      c,
      positions,
      Shader.TileMode.CLAMP
    )
    paint.shader = gradient
  }

  /**
   * Hides only the shadow; the circle is still drawn.
   */
  fun setShadowVisible(visible:Boolean) {
    shadowVisible = visible
  }
}
