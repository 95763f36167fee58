/*
 * PhotoCanvas is a View that shows one photo scaled to fit inside the view, over a background that
 * is either a solid rectangle or a blurred bitmap stretched to cover the view. The photo can be
 * zoomed and panned through ZoomPanHandler, mirrored, and turned in animated quarter turns. The
 * setters only store bitmaps and raise the needsPhotoFit or needsBlurFit flags. onDraw runs the
 * matching fit after it draws, and that fit invalidates, so a new bitmap appears one frame later.
 * A rotation advances one step per draw until it settles.
 */
package zenvedor.snowfalllivewallpaper.simpleimagepick

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.core.FrameTimer
import zenvedor.snowfalllivewallpaper.drawing.SolidRect

class PhotoCanvas
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {
    // The last size seen by onDraw; comparing it with width and height there detects a resize.
    private var viewWidth = 0
    private var viewHeight = 0
    private var centerX = 0f
    private var centerY = 0f

    private var photoFitted = false
    // Set by setPhoto or by a resize while a photo is held; it is cleared only by fitPhoto.
    private var needsPhotoFit = false
    private var needsBlurFit = false
    private var useBlurred = false

    private var photo: Bitmap? = null
    private var blurredPhoto: Bitmap? = null

    private lateinit var mainBack: SolidRect
    private lateinit var gesture: ZoomPanHandler

    // --- Rotación con animación ---
    private val tiltSensor = FrameTimer()
    private var rotating = false
    // baseRotation is the settled angle, and pendingRotation runs from 0 down to -90 during an
    // animation. Their sum, modulo 360, is the rotationAngle that onDraw applies.
    private var baseRotation = 0f
    private var pendingRotation = 0f
    private var rotationAngle = 0f

    // --- Flip ---
    private var flipX = 1f
    private var flipY = 1f

    private val paint = Paint(Paint.DITHER_FLAG)

    private val photoSrcRect = Rect()
    private val photoDstRect = RectF()
    private val blurSrcRect = Rect()
    private val blurDstRect = Rect()
    private val clipBounds = Rect()

    // The whole blurred bitmap is stretched onto the whole view, ignoring its aspect ratio.
    private fun fitBlurredBackground() {
        val bd = blurredPhoto!!
        blurSrcRect.set(0, 0, bd.width, bd.height)
        blurDstRect.set(0, 0, viewWidth, viewHeight)
        useBlurred = true
        needsBlurFit = false
        invalidate()
    }

    // The photo is fitted inside the view and centred on the spare axis. For a 1080x1920 view and
    // a 4000x3000 photo, aspectRatio is 0.75 and 1.78 >= 0.75. The destination is then (0, 555,
    // 1080, 1365), giving scaleX 1 and scaleY 0.421875.
    private fun fitPhoto() {
        val bd = photo!!
        val pw = bd.width
        val ph = bd.height
        photoSrcRect.set(0, 0, pw, ph)
        val aspectRatio = ph.toFloat() / pw
        val topFitHeight = viewHeight * 0.5f - viewWidth * 0.5f * aspectRatio
        val leftFitWidth = viewWidth * 0.5f - viewHeight * 0.5f / aspectRatio
        val isHorizontal = viewHeight.toFloat() / viewWidth >= aspectRatio
        if (isHorizontal)
            photoDstRect.set(0f, topFitHeight, viewWidth.toFloat(), (viewWidth * aspectRatio).toInt() + topFitHeight)
        else
            photoDstRect.set(leftFitWidth, 0f, viewHeight / aspectRatio + leftFitWidth, viewHeight.toFloat())

        // These record the share of the view that the fitted photo covers on each axis.
        gesture.scaleX = photoDstRect.width() / viewWidth
        gesture.scaleY = photoDstRect.height() / viewHeight
        photoFitted = true
        needsPhotoFit = false
        invalidate()
    }

    private fun updateRotation() {
        if (rotating) {
            // Each draw moves the angle by five times the timer's value. The clamp at -90 makes
            // every animation end on an exact quarter turn.
            pendingRotation -= tiltSensor.nextSmoothedScale() * 5f
            if (pendingRotation <= -90f) {
                pendingRotation = -90f
                rotating = false
            }
            // The modulo keeps the angle within (-360, 0]. For example, a base of -270 plus -90
            // gives -360, which wraps back to 0.
            rotationAngle = (baseRotation + pendingRotation) % 360
            if (!rotating) {
                // Animación terminada: consolidar
                baseRotation = rotationAngle
                pendingRotation = 0f
                // At -90 or -270 the photo's width lies along the view's height, so the two scale
                // ratios are swapped.
                when(rotationAngle) {
                    -90f, -270f -> {
                        gesture.scaleX = photoDstRect.height() / viewWidth
                        gesture.scaleY = photoDstRect.width() / viewHeight
                    }
                    0f, -180f -> {
                        gesture.scaleX = photoDstRect.width() / viewWidth
                        gesture.scaleY = photoDstRect.height() / viewHeight
                    }
                }
            }
            // Invalidating on every step keeps the animation drawing frame by frame until rotating
            // clears.
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // A size change rebuilds the background and the gesture handler, and a shown photo is fitted
        // again. mainBack and gesture are lateinit, so setBackColorInt, setBackColorResource,
        // resetGesture and the flip methods need at least one draw with a width first.
        if (viewWidth != width || viewHeight != height) {
            viewWidth = width
            viewHeight = height
            centerY = viewHeight * 0.5f
            centerX = viewWidth * 0.5f
            photoFitted = false
            needsPhotoFit = photo != null
            blurDstRect.set(0, 0, viewWidth, viewHeight)
            val rect = RectF(0.0f, 0.0f, viewWidth.toFloat(), viewHeight.toFloat())
            mainBack = SolidRect(context, rect, R.color.centerMain)
            gesture = ZoomPanHandler(viewWidth.toFloat(), viewHeight.toFloat())
            gesture.flipX = flipX == -1f
            gesture.flipY = flipY == -1f
        }

        if (viewWidth == 0) return // Aun no se ha medido la vista

        if(photoFitted) {
            // --- Fondo sin escala/pan/rotación (cubre toda la vista) ---
            if (useBlurred) canvas.drawBitmap(blurredPhoto!!, blurSrcRect, blurDstRect, paint)
            else mainBack.drawRect(canvas)

            // --- Foto con zoom/pan/flip ---
            canvas.save()
            canvas.scale(gesture.scale * flipX, gesture.scale * flipY, centerX, centerY)
            // This runs inside the draw, so the current frame already uses the new angle.
            updateRotation()
            if (gesture.panX != 0f || gesture.panY != 0f)
                canvas.translate(gesture.panX, gesture.panY)

            // The clip is read after scale and translate but before rotate, so gesture.bounds
            // receives it in those transformed coordinates.
            canvas.getClipBounds(clipBounds)
            gesture.bounds.set(clipBounds)

            if (rotationAngle != 0f)
                canvas.rotate(rotationAngle, centerX, centerY)

            canvas.drawBitmap(photo!!, photoSrcRect, photoDstRect, paint)
            canvas.restore()
        }
        // The fits run after drawing. The first draw after setPhoto therefore shows no photo, and
        // the invalidate in fitPhoto draws it on the next frame.
        if (needsPhotoFit) fitPhoto()
        if (needsBlurFit) fitBlurredBackground()
    }


    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches that arrive before the first sized draw are ignored. Returning true still keeps
        // the view receiving the rest of the gesture.
        if(this::gesture.isInitialized) {
            gesture.onTouchEvent(event)
            invalidate()
        }
        return true
    }

    /** Fondo sólido → al cambiar, desactiva el fondo difuminado */
    fun setBackColorInt(argb: Int) {
        mainBack.setColor(argb)
        useBlurred = false
        invalidate()
    }

    fun setBackColorResource(colorRes: Int) {
        mainBack.setColorRes(colorRes)
        useBlurred = false
        invalidate()
    }

    /** Fondo difuminado → se activa. */
    fun setBlurredBack(bitmap: Bitmap?) {
        blurredPhoto = bitmap
        // null clears the blurred background.
        needsBlurFit = bitmap != null
        // A non-null bitmap is only shown once fitBlurredBackground runs on the next draw.
        if (bitmap == null) useBlurred = false
        invalidate()
    }

    fun setPhoto(photo: Bitmap) {
        this.photo = photo
        needsPhotoFit = true
        invalidate()
    }

    // Flip and rotation are left untouched.
    fun resetGesture() {
        gesture.scale = 1.0f
        gesture.panX = 0f
        gesture.panY = 0f
    }

    /** Activa/desactiva fondo difuminado sin recomputar bitmap */
    fun setUseBlurred(enabled: Boolean) {
        if (blurredPhoto != null) {
            useBlurred = enabled
            invalidate()
        }
    }

    // ─── Rotación con animación ──────────────────────────────────
    fun startRotation() {
        // Calling this while an animation runs changes nothing, because rotating is already true.
        rotating = true
        invalidate()
    }

    // ─── Flip ────────────────────────────────────────────────────
    fun flipHorizontal() {
        flipX = -flipX
        // The handler's flags are kept in step with the multipliers.
        gesture.flipX = flipX==-1f
        invalidate()
    }
    fun flipVertical() {
        flipY = -flipY
        gesture.flipY = flipY==-1f
        invalidate()
    }

    fun recycle(recycleFinished:()->Unit) {
        // Clearing photoFitted stops onDraw from drawing the recycled bitmaps. The callback runs
        // before the redraw is requested.
        photoFitted = false
        photo?.recycle()
        photo = null
        blurredPhoto?.recycle()
        blurredPhoto = null
        recycleFinished()
        invalidate()
    }
}
