/*
 * Runs a reveal effect: a filled circle grows from a chosen centre to half the rect's width, then
 * fades out. It advances one step per draw call and keeps invalidating the view while running.
 * Callers position it with setCenter and start it with setRunning(true). Phase 0 resets the radius
 * and alpha, phase 1 grows the circle, and the end of phase 2 stops it. Drawing can be clipped to
 * a rounded-rect path built once at construction.
 */
package zenvedor.snowfalllivewallpaper.drawing

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import androidx.core.content.res.ResourcesCompat

class RevealCircle constructor(context: Context, rect:RectF, color:Int, w1:Float, h1:Float) {

  private var centerX = 0f
  private var centerY = 0f
  private var radius = 0f
  private val maxRadius:Float
  private val radiusStep: Float
  private val paint = Paint()
  private val clipPath: Path
  private var clipped = false
  private var running = false
  private var phase = 0
  private var alpha = 180

  init {
    maxRadius = .5f*rect.width()
    // Each step is 12% of maxRadius, so growth takes 9 frames: 0.12 times 9 is 1.08, which is
    // clamped to maxRadius.
    radiusStep = .12f*maxRadius
    clipPath = buildRoundRectPath(rect, w1, h1)
    paint.style = Paint.Style.FILL
    paint.color = ResourcesCompat.getColor(context.resources, color, null)
  }

  // Rounded-rect outline with corner radii rx/ry; an empty path and no clipping when a radius is zero
  private fun buildRoundRectPath(rect:RectF, w1:Float, h1:Float):Path {
    val path = Path()
    if (w1 == 0f || h1 == 0f) clipped = false
    else {
      clipped = true
      var rx = w1
      var ry = h1
      // Negative radii become 0, and radii above half a side are cut to half, so a 100-wide rect
      // limits rx to 50.
      if (rx < 0) rx = 0f
      if (ry < 0) ry = 0f
      var width: Float = rect.right - rect.left
      var height: Float = rect.bottom - rect.top
      val halfWidth: Float = width / 2
      val halfHeight: Float = height / 2
      if (rx > halfWidth) rx = halfWidth
      if (ry > halfHeight) ry = halfHeight
      // width and height now hold the straight edge lengths between the corners.
      width -= 2 * rx
      height -= 2 * ry
      // The path starts on the right edge just below the top-right corner and runs through the top
      // edge, the left side and the bottom edge, then back up the right side.
      path.moveTo(rect.right, rect.top + ry)
      path.rQuadTo(0f, -ry, -rx, -ry)
      path.rLineTo(-width, 0F)
      path.rQuadTo(-rx, 0F, -rx, ry)
      path.rLineTo(0F, height)
      path.rQuadTo(0F, ry, rx, ry)
      path.rLineTo(width, 0F)
      path.rQuadTo(rx, 0F, rx, -ry)
      path.rLineTo(0F, -height)
      path.close()
    }
    return path
  }

  fun isRunning() = running

  /**
   * onFadeInEnded fires only on the frame where the radius reaches maxRadius.
   */
  fun draw(canvas: Canvas, view: View, onFadeInEnded: () -> Unit) {
    if (running) {
      when (phase) {
        // reset
        0 -> {
          radius = 0f
          alpha = 180
          paint.alpha = alpha
          phase++
        }
        // grow the circle
        1 -> {
          radius += radiusStep
          if (radius >= maxRadius) {
            radius = maxRadius
            onFadeInEnded()
            phase++
          }
        }
        // fade out
        2 -> {
          // Starting from 180, alpha falls to 85 and then to -10, which is clamped to 0. The fade
          // lasts two frames, and the last of them draws invisibly.
          alpha -= 95
          if (alpha <= 0) {
            alpha = 0
            phase = 0
            running = false
          }
          paint.alpha = alpha
        }
      }
      // The clip is applied to the caller's canvas and is not restored here, so it also limits
      // whatever the caller draws afterwards on that canvas.
      if (clipped) canvas.clipPath(clipPath)
      canvas.drawCircle(centerX, centerY, radius, paint)
      view.invalidate()
    }
  }

  fun setCenter(x: Float, y: Float) {
    centerX = x
    centerY = y
  }

  /**
   * Setting false mid-animation leaves phase unchanged, so a later start resumes that phase
   * instead of resetting.
   */
  fun setRunning(state:Boolean) {
    running = state
  }
}
