/*
 * Holds an ARGB bitmap that callers draw into through getCanvas. load then makes a blurred bitmap
 * from it on a background thread, and draw paints that result scaled into a destination rect at a
 * fixed alpha. The ready flag holds draw back until a blur has finished. The worker fills both
 * rects before setting ready, then asks the view to redraw on the UI thread, which requires the
 * view's context to be an Activity.
 */
package zenvedor.snowfalllivewallpaper.drawing

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import zenvedor.snowfalllivewallpaper.core.BlurEffect
import kotlin.concurrent.thread

class OffscreenBuffer constructor(private val view:View, alpha:Float, width:Int, height:Int) {

  private val buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
  private val canvas = Canvas(buffer)
  private val srcRect = Rect()
  private val destRect = RectF()
  private val paint = Paint()
  private var ready = false
  private var cachedBitmap: Bitmap? = null

  init {
    paint.isAntiAlias = true
    paint.isFilterBitmap = true
    paint.isDither = true
    // alpha is a 0 to 1 fraction mapped onto 0 to 255, so 0.5 gives 127.
    paint.alpha = (alpha*255f).toInt()
  }

  fun draw(canvas:Canvas) {
    if (ready)
      cachedBitmap?.let { canvas.drawBitmap(it, srcRect, destRect, paint) }
  }

  // Blurs the buffer on a worker thread, then redraws on the UI thread
  fun load(dest:RectF) {
    // Cleared first so that draw shows nothing while a new blur is pending.
    ready = false
    thread {
      cachedBitmap = BlurEffect(6.7f, 1).blur(view.context, buffer, true)
      cachedBitmap?.let {
        srcRect.set(0, 0, it.width, it.height)
        destRect.set(dest)
        ready = true
        (view.context as Activity).runOnUiThread { view.invalidate() }
      }
    }
  }

  fun getCanvas() = canvas

  fun getDestRect() = destRect
}
