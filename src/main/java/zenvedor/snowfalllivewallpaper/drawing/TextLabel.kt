/*
 * Draws one or more strings with a shared paint at positions computed by layout. The constructor
 * runs layout once, and callers can run it again to move the label. If the font fails to load, the
 * error is logged and reported to Crashlytics, and the paint keeps its default typeface. The width
 * used to centre every line comes from the first string only.
 */
package zenvedor.snowfalllivewallpaper.drawing

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import androidx.core.content.res.ResourcesCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import zenvedor.snowfalllivewallpaper.R

class TextLabel constructor(
  private val context: Context,
  private val texts: Array<String>,
  textSize:Float,
  color:Int,
  x:Float,
  y:Float,
  private val centered:Boolean = true,
  private val wrapped:Boolean = true,
  ) {

  private val paint = Paint()
  private val xs = FloatArray(texts.size)
  private val ys = FloatArray(texts.size)
  private var textWidth = 0f

  init {
    paint.isAntiAlias = true
    try {
      paint.typeface = ResourcesCompat.getFont(context, R.font.poppins)
    } catch (e: Exception) {
      e.printStackTrace()
      FirebaseCrashlytics.getInstance().recordException(e)
    }
    paint.textSize = textSize
    paint.color = ResourcesCompat.getColor(context.resources, color, null)
    // texts must not be empty. The width is measured once, with the font and size set above, and
    // every later layout reuses it.
    textWidth = paint.measureText(texts[0])
    layout(x, y)
  }

  fun draw(canvas:Canvas) {
    for (i in texts.indices) {
      canvas.drawText(texts[i], xs[i], ys[i], paint)
    }
  }

  fun getTextWidth() = textWidth

  fun setTextColor(color:Int) {
    paint.color = ResourcesCompat.getColor(context.resources, color, null)
  }

  fun layout(centerX:Float, y:Float) {
    for (i in texts.indices) {
      // Centred lines all start at the same x, based on the first string's width, so centerX 300
      // with width 120 gives x 240.
      xs[i] = if (centered) centerX - textWidth * .5f
      else centerX
    }
    if (texts.size == 1) {
      // Ascent is negative, so (descent+ascent)/2 is the offset from the baseline to the glyphs'
      // middle. With ascent -30 and descent 8 the baseline lands at y+11, which centres the text
      // on y.
      ys[0] = if (wrapped) y-(paint.descent()+paint.ascent())*.5f else y
    } else if (texts.size == 2) {
      val bounds = Rect()
      // With the same metrics the sum is -22, so the first baseline falls at y-8.8 and the second
      // at y+28.6. With more than two strings no baselines are set here, so those lines stay at 0.
      ys[0] = if (wrapped) {
        paint.getTextBounds(texts[0], 0, texts[0].length, bounds)
        y+(paint.descent()+paint.ascent())*.4f
      } else y
      ys[1] = if (wrapped) {
        paint.getTextBounds(texts[1], 0, texts[1].length, bounds)
        y-(paint.descent()+paint.ascent())*1.3f
      } else y
    }
  }
}
