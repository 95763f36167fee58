/*
 * Wires the photo picker's buttons, which already exist in the activity layout: back, save,
 * rotate, two flips, and a background chooser panel that slides up from below. The shared
 * animating flag gates every click, so taps are dropped during slide animations and while a save
 * is in progress. Saving draws the PhotoCanvas into a bitmap on the UI thread, writes it as a PNG
 * in filesDir on a worker thread, then calls recycle on the canvas and finally photoSaved on the
 * UI thread. setup looks every view up by id, so it has to run after the activity's layout is in
 * place.
 */
package zenvedor.snowfalllivewallpaper.simpleimagepick

import android.app.Activity
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import androidx.appcompat.widget.AppCompatImageButton
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.core.DebouncedClickListener
import zenvedor.snowfalllivewallpaper.customs.CircularBar
import zenvedor.snowfalllivewallpaper.customs.SpaceBarPickerPhotoBackground

class PhotoPickerDialog(private val activity: Activity) {

    var dialogShown = false
    /**
     * Uses the system density; e.g. at 2.75 the distance is 70 × 2.75 = 192.5, truncated to 192
     * px.
     */
    val slideDistance = dpToPx(70F).toFloat()

    /**
     * Starts the view 70 dp below its place and slides it up; dialogShown becomes true only once
     * the animation ends.
     */
    private fun slideIn(view: View) {
        animating = true
        val animation = TranslateAnimation(0f, 0f, slideDistance, 0f)
        animation.duration = 260L

        view.startAnimation(animation)
        view.visibility = View.VISIBLE

        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                animating = false
                dialogShown = true
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
    }

    /**
     * Set by both slides and by save, and read by both click wrappers, so while it is true every
     * button wired in setup ignores taps.
     */
    var animating = false

    private fun dpToPx(dp: Float): Int {
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }

    /**
     * Applies the same animating gate, but through DebouncedClickListener; only the background
     * button uses this wrapper.
     */
    private fun setOnIdleClick(view: View, onClick: () -> Unit) {
        view.setOnClickListener(object : DebouncedClickListener() {
            override fun onDebouncedClick(v: View) {
                if (animating) {
                    return  // Exit early if animating is true
                }
                // Call the passed onClick function
                onClick()
            }
        })
    }
    private fun setOnIdleClickListener(view: View, onClick: () -> Unit) {
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(clicked: View?) {
                if (animating) {
                    return  // Exit early if animating is true
                }
                // Call the passed onClick function
                onClick()
            }
        })
    }

    /**
     * photoSaved runs on the UI thread after the PNG is written. backPressed runs on a back tap,
     * and also when writing fails, once the bar is hidden and the buttons take taps again.
     */
    fun setup(photoSaved: () -> Unit, backPressed: () -> Unit) {
        // Get the window's visible display frame
        val rect = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(rect)

        val backButton: AppCompatImageButton = activity.findViewById(ViewIds.backPicker)
        setOnIdleClickListener(backButton) {
            backPressed()
        }

        val doneButton: AppCompatImageButton = activity.findViewById(ViewIds.savePicker)

        setOnIdleClickListener(doneButton) {
            // Set first so that no other button reacts until the save succeeds or fails; both
            // paths reset it.
            animating = true
            val bar = activity.findViewById<CircularBar>(ViewIds.iPickerCircularBar)
            bar.visibility = View.VISIBLE
            // The photo view is drawn here on the UI thread, as it is shown at the tap; only PNG
            // encoding runs on a separate thread.

            //Create bitmap from the picked photo view
            val b = Bitmap.createBitmap(
                activity.findViewById<PhotoCanvas>(ViewIds.pickedPhoto).measuredWidth,
                activity.findViewById<PhotoCanvas>(ViewIds.pickedPhoto).measuredHeight,
                Bitmap.Config.ARGB_8888
            )
            // The negative scroll offset shifts the canvas so that the view's visible scrolled
            // content lands at the bitmap's origin.
            val c = Canvas(b)
            c.translate(
                -activity.findViewById<PhotoCanvas>(ViewIds.pickedPhoto).scrollX.toFloat(), -activity.findViewById<PhotoCanvas>(ViewIds.pickedPhoto).scrollY.toFloat()
            )
            // Draw the view onto the canvas
            activity.findViewById<PhotoCanvas>(ViewIds.pickedPhoto).draw(c)
            // Only the PNG encoding and the file write run here, because the bitmap was fully
            // drawn above.
            Thread(object : Runnable {
                override fun run() {


                    //Save image
                    try {
                        // A fixed name, so each save overwrites the previous photo.
                        val file = File(activity.filesDir, "myPhoto0.png")
                        val out = FileOutputStream(file)
                        b.compress(Bitmap.CompressFormat.PNG, 100, out)
                        out.flush()
                        out.close()
                        // Views may only be touched on the UI thread, so recycle is called from
                        // there after the file is closed.
                        activity.runOnUiThread(object : Runnable {
                            override fun run() {
                                activity.findViewById<PhotoCanvas>(ViewIds.pickedPhoto)
                                    .recycle {
                                        // Posting again keeps the final step on the UI thread,
                                        // whichever thread recycle uses to call back.
                                        activity.runOnUiThread(object : Runnable {
                                            override fun run() {
                                                val barView = activity.findViewById<CircularBar>(
                                                    ViewIds.iPickerCircularBar
                                                )
                                                barView.visibility = View.GONE
                                                photoSaved()
                                                // Cleared only after photoSaved has run, so taps
                                                // stay blocked until the caller has handled the
                                                // result.
                                                animating = false
                                            }
                                        })
                                    }
                            }
                        })
                    } catch (e: IOException) {
                        e.printStackTrace()
                        FirebaseCrashlytics.getInstance().recordException(e)
                        // On failure the bar is hidden and the gate is reopened before
                        // backPressed, as the doc comment on setup describes.
                        activity.runOnUiThread {
                            bar.visibility = View.GONE
                            animating = false
                            backPressed()
                        }
                    }
                }
            }).start()

        }

        val rotateButton: AppCompatImageButton = activity.findViewById(ViewIds.rotatePicker)
        setOnIdleClickListener(rotateButton) {
            // Each transform button first calls resetGesture, then applies its own change to the
            // canvas.
            activity.findViewById<PhotoCanvas>(ViewIds.pickedPhoto).resetGesture()
            activity.findViewById<PhotoCanvas>(ViewIds.pickedPhoto).startRotation()
        }

        val flipHButton: AppCompatImageButton = activity.findViewById(ViewIds.flipHorizontalPicker)
        setOnIdleClickListener(flipHButton) {
            activity.findViewById<PhotoCanvas>(ViewIds.pickedPhoto).resetGesture()
            activity.findViewById<PhotoCanvas>(ViewIds.pickedPhoto).flipHorizontal()
        }

        val flipVButton: AppCompatImageButton = activity.findViewById(ViewIds.flipVerticalPicker)
        setOnIdleClickListener(flipVButton) {
            activity.findViewById<PhotoCanvas>(ViewIds.pickedPhoto).resetGesture()
            activity.findViewById<PhotoCanvas>(ViewIds.pickedPhoto).flipVertical()
        }

        val colorButton: AppCompatImageButton = activity.findViewById(ViewIds.backgroundPicker)


        setOnIdleClick(colorButton) {

            val spaceBar: SpaceBarPickerPhotoBackground = activity.findViewById(ViewIds.dialogPickerBackground)
            slideIn(spaceBar)
        }

        // The panel reports a choice through choseColor, and the code below branches on that
        // value.
        activity.findViewById<SpaceBarPickerPhotoBackground>(ViewIds.dialogPickerBackground).setChoiceListener(object : SpaceBarPickerPhotoBackground.ChoiceListener {
            override fun onColorChosen() {
                // -20 opens a full color picker whose result is passed to setBackColorInt, -10
                // switches to the blurred background, and any other value is passed to
                // setBackColorResource.
                when (activity.findViewById<SpaceBarPickerPhotoBackground>(ViewIds.dialogPickerBackground).choseColor) {
                    -20 -> {
                        ColorPickerDialog().show(
                            activity
                        ) {
                            activity.findViewById<PhotoCanvas>(ViewIds.pickedPhoto)
                                .setBackColorInt(it)
                        }
                    }

                    -10 -> {
                        activity.findViewById<PhotoCanvas>(ViewIds.pickedPhoto).setUseBlurred(true)
                    }

                    else -> {
                        activity.findViewById<PhotoCanvas>(ViewIds.pickedPhoto).setBackColorResource(
                            activity.findViewById<SpaceBarPickerPhotoBackground>(ViewIds.dialogPickerBackground).choseColor
                        )

                    }
                }
            }

            // Closing the panel slides it out, which gates taps until the slide has ended.
            override fun close() {
                val spaceBar: SpaceBarPickerPhotoBackground = activity.findViewById(ViewIds.dialogPickerBackground)
                slideOut(spaceBar)
            }
        })
    }

    /**
     * Slides the view 70 dp down from its place; it stays visible while moving and is set to GONE
     * only when the animation ends.
     */
    fun slideOut(view: View) {
        animating = true
        val animation = TranslateAnimation(0f, 0f, 0f, slideDistance)
        animation.duration = 260L

        view.startAnimation(animation)

        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                view.visibility = View.GONE
                animating = false
                dialogShown = false
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
    }

}
