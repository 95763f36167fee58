/*
 * Produces a blurred, reduced copy of a bitmap. The image is shrunk to a quarter of its width and
 * height, then a RenderScript intrinsic blur runs over it the given number of times. The small
 * bitmap is returned as it is, not scaled back up. Any exception is printed, reported to
 * Crashlytics and turned into null.
 */
package zenvedor.snowfalllivewallpaper.core

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import com.google.firebase.crashlytics.FirebaseCrashlytics

class BlurEffect(private val radius: Float, private val iterations: Int) {

    fun blur(context: Context, image: Bitmap, recycle: Boolean = false): Bitmap? {
        try {
            // Integer division: 1080x1920 becomes 270x480, while a side under 4 pixels gives 0,
            // which createScaledBitmap rejects, so the call returns null.
            val width = image.width / 4
            val height = image.height / 4
            val scaledBitmap = Bitmap.createScaledBitmap(image, width, height, false)

            val rs = RenderScript.create(context)
            rs.messageHandler = RenderScript.RSMessageHandler()
            val blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
            blurScript.setRadius(radius)

            val usage =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) Allocation.USAGE_SHARED else Allocation.USAGE_SCRIPT

            // Passes compound, so three passes blur more than one; iterations of 0 or less return
            // the scaled copy unblurred.
            for (i in 0 until iterations) {
                val tmpIn =
                    Allocation.createFromBitmap(
                        rs,
                        scaledBitmap,
                        Allocation.MipmapControl.MIPMAP_NONE,
                        usage
                    )
                val tmpOut = Allocation.createTyped(rs, tmpIn.type)
                blurScript.setInput(tmpIn)
                blurScript.forEach(tmpOut)
                // The result is written back into scaledBitmap so the next pass reads it.
                tmpOut.copyTo(scaledBitmap)
                tmpIn.destroy()
                tmpOut.destroy()
            }

            rs.destroy()
            blurScript.destroy()
            if (recycle) {
                image.recycle();
            }
            return scaledBitmap
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            return null
        }
    }
}
