/*
 * Runs the photo pick in one pass: onCreate clears the preview flag, builds the picker and asks
 * the system for an image. onActivityResult decodes the chosen content and hands it, with a
 * blurred copy, to the PhotoCanvas, then wires the picker's save and cancel callbacks to done.
 * Every exit goes through done, which sets the result and finishes.
 */
package zenvedor.snowfalllivewallpaper.simpleimagepick

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.core.BlurEffect
import zenvedor.snowfalllivewallpaper.core.PreviewState

/**
 * Asks the system for an image and lets PhotoPickerDialog fit it and save it as myPhoto0.png.
 * Results: RESULT_OK when saved, RESULT_CANCELED when nothing was saved, 4 when the picked image
 * cannot be read (MyPhoto then closes too).
 */
class PhotoCropperActivity : Activity() {
    private lateinit var picker: PhotoPickerDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_cropper)
        // As in the previews, the grid may open items again once this has started.
        PreviewState.previewOpen = false
        // Built before the image request goes out, because onBackPressed reads this lateinit field
        // whatever the pick's result turns out to be.
        picker = PhotoPickerDialog(this)
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return done(RESULT_CANCELED)
        val photo = data?.data?.let { contentResolver.openInputStream(it)?.use { s -> BitmapFactory.decodeStream(s) } }
            ?: return done(4)
        val canvas = findViewById<PhotoCanvas>(ViewIds.pickedPhoto)
        canvas.setPhoto(photo)
        // The blurred backdrop is optional: when blur returns null, the canvas keeps only the
        // sharp photo.
        BlurEffect(25f, 2).blur(this, photo)?.let { canvas.setBlurredBack(it) }
        picker.setup({ done(RESULT_OK) }, { done(RESULT_CANCELED) })
    }

    private fun done(result: Int) {
        setResult(result)
        finish()
    }

    override fun onBackPressed() {
        // An open background bar slides out first.
        if (picker.dialogShown) picker.slideOut(findViewById(ViewIds.dialogPickerBackground))
        else done(RESULT_CANCELED)
    }
}
