/*
 * Writes images and text into the app's private files directory, overwriting the named file. Every
 * method is synchronized on the instance, so calls through one instance run one at a time. Each
 * returns true on success. On any exception it prints the stack trace, reports it to Crashlytics
 * and returns null, never false.
 */
package zenvedor.snowfalllivewallpaper.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter

class BitmapFileStore {
    @Synchronized
    fun saveBitmapAsPng(context: Context, byteArray: ByteArray, fileName: String): Boolean? {
        try {
            // The bytes are reversed before decoding, so the encoded image must arrive back to
            // front. Undecodable data makes decodeByteArray return null, compress then throws, and
            // the result is null.
            val bitmap = BitmapFactory.decodeByteArray(byteArray.reversedArray(), 0, byteArray.size)
            FileOutputStream(File(context.filesDir, fileName)).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.flush()
            }
            bitmap.recycle()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return null
    }

    @Synchronized
    fun createBlankImage(context: Context, fileName: String): Boolean? {
        try {
            // A new ARGB_8888 bitmap starts fully transparent, so the file holds one transparent
            // pixel.
            val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            val out = FileOutputStream(File(context.filesDir, fileName))
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.flush()
            out.close()
            bitmap.recycle()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return null
    }

    @Synchronized
    fun writeTextFile(context: Context, text: String, fileName: String): Boolean? {
        try {
            val file = File(context.filesDir, fileName)
            val fileWriter = FileWriter(file)
            fileWriter.append(text)
            fileWriter.flush()
            fileWriter.close()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return null
    }
}
