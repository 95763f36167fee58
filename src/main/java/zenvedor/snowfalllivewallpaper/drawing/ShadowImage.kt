/*
 * Loads an asset image through Glide, decoded at the pixel size of its computed bounds, and draws
 * it stretched into those bounds once it arrives. The bounds are either the given rect or a box
 * scaled and shifted from it using fs. draw does nothing until the load callback stores the
 * bitmap, sets ready and invalidates the view. setCenterX slides the bounds sideways and keeps
 * their width.
 */
package zenvedor.snowfalllivewallpaper.drawing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class ShadowImage constructor(view: View, private val rect: RectF, path: String, fs: FloatArray?) {

  private val bounds = RectF()
  private val paint = Paint()
  private lateinit var bitmap: Bitmap
  private var ready = false

  init {
    if (fs == null) bounds.set(rect)
    else {
      // fs holds the centre offset (x, y) and the share of the image covered by rect (w, h)
      val w = rect.width()/ fs[2]
      val h = rect.height()/fs[3]
      val cx = rect.centerX() + (.5f - fs[0])*w
      val cy = rect.centerY() - (.5f - fs[1])*h
      bounds.set(cx-.5f*w, cy-.5f*h, cx+.5f*w, cy+.5f*h)
    }
    paint.isAntiAlias = true
    paint.isFilterBitmap = true
    paint.isDither = true
    ready = false
    // Glide calls onResourceReady later on the main thread. Until then ready stays false, and
    // override truncates the bounds to whole pixels.
    Glide.with(view.context).asBitmap().load("file:///android_asset/${path}").override(bounds.width().toInt(), bounds.height().toInt()).into(
        object : CustomTarget<Bitmap>() {
          override fun onResourceReady(
            res: Bitmap,
            trans: Transition<in Bitmap>?
          ) {
            bitmap = res
            ready = true
            view.invalidate()
          }

          override fun onLoadCleared(drawable: Drawable?) {
          }
        }
    )
  }

  fun draw(canvas: Canvas) {
    if (ready)
      canvas.drawBitmap(bitmap, null, bounds, paint)
  }

  fun setCenterX(x: Float) {
    val w2 = bounds.width() * .5f
    bounds.left = x - w2
    bounds.right = x + w2
  }
}
