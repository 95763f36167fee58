// Stands in for androidx.exifinterface (Glide 4.12 reads a picture's EXIF orientation through it on
// API 27+; the library is not served here). It hands on to Android's own ExifInterface.
package androidx.exifinterface.media

import java.io.InputStream

class ExifInterface(stream: InputStream) {
    private val exif = android.media.ExifInterface(stream)

    fun getAttributeInt(tag: String, defaultValue: Int) = exif.getAttributeInt(tag, defaultValue)
}
