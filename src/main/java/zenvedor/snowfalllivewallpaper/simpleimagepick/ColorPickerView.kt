/*
 * A touch-driven HSV color picker drawn entirely on the canvas: a saturation/value square, a
 * vertical hue strip to its right, and a "Set" button below, filled with the current color. All
 * rectangles and gradients are laid out as fractions of the view size inside onDraw whenever the
 * size changes, and at that moment hue, saturation and value are read back from finalColor, so a
 * color assigned before the first layout becomes the starting color. onTouchEvent picks a
 * touchMode from the first event that lands in an area, then routes later moves to that control
 * until release, updating the HSV fields, the saturation gradient, finalColor and the contrast
 * color before invalidating. The listener fires when a press lands on the button.
 */
package zenvedor.snowfalllivewallpaper.simpleimagepick

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import kotlin.math.sqrt

class ColorPickerView(context: Context) : View(context) {
    private var blackArea: RectF
    private var hueArea: RectF
    private var hueTouchArea: RectF
    private var hueHandleRect: RectF
    private var buttonRect: RectF
    private var hue = 180f
    private var saturation = 0.5f
    private var value = 0.5f
    private var blackGradient: LinearGradient? = null
    private var saturationGradient: LinearGradient? = null
    private var hueGradient: LinearGradient? = null
    private var viewWidth = 0
    private var viewHeight = 0
    /**
     * Chosen on the first down or move that lands in an area and kept until up or cancel, so a
     * drag that leaves its area keeps steering the same control, clamped to that control's edges.
     */
    private var touchMode = 0 // 0 - no action, 1 - Black touch, 2 - hue touch, 3 - button
    private val blackPaint = Paint()
    private val saturationPaint = Paint()

    // Hue colors and their positions
    private val hueColors = intArrayOf(
        Color.RED, Color.MAGENTA,
        Color.BLUE, Color.CYAN,
        Color.GREEN, Color.YELLOW, Color.RED
    )

    /**
     * With seven colors the step is 1/6, so the stops are 0, 1/6, …, 1 and the colors are spread
     * evenly down the strip, with red at both ends.
     */
    private val hueStep = 1f / (hueColors.size - 1)
    private val hueStops = FloatArray(hueColors.size)

    private var lightTextColor: Int = Color.parseColor("#eaeaea")

    init {
        for (i in hueColors.indices) {
            hueStops[i] = hueStep*i
        }
        blackArea = RectF()
        hueArea = RectF()
        hueTouchArea = RectF()
        hueHandleRect = RectF()
        buttonRect = RectF()
    }

    private val huePaint = Paint()
    private val strokePaint = Paint()
    private val fillPaint = Paint()
    private val textPaint = Paint()
    private val handleLightColor = Color.parseColor("#cccccc")
    private val handleDarkColor = Color.parseColor("#333333")
    private var cornerRadius = 0f
    private var handleHalfHeight = 0f

    private var listener: OnSetClickListener? = null

    fun interface OnSetClickListener {
        fun onSetClick()
    }

    fun setOnSetClickListener(onSetClickListener: OnSetClickListener?) {
        listener = onSetClickListener
    }

    private var cursorX = 0f
    private var cursorY = 0f
    private var hueHandleY = 0f
    private var labelX = 0f
    private var labelY = 0f
    private var handleColor = 0

    private var strokeUnit = 0f
    /**
     * Public and read back by onDraw on every size change, so it is the source of the starting
     * hue, saturation and value; every touch that moves a control rewrites it.
     */
    var finalColor = 0

    /**
     * Picks black for the label and cursor on light colors and the light gray otherwise, so they
     * stay readable over finalColor; e.g. white (luminance 1) gets black, pure blue (about 0.07)
     * gets light gray.
     */
    private fun updateTextColor() {
        if (androidx.core.graphics.ColorUtils.calculateLuminance(finalColor) > 0.35f) {
            textPaint.color = Color.BLACK
            handleColor = Color.BLACK
        } else {
            textPaint.color = lightTextColor
            handleColor = lightTextColor
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // All geometry is rebuilt here when the width or the height changes.
        if (viewWidth != width || viewHeight != height) {
            viewWidth = width
            viewHeight = height
            // Scales strokes and radii by the geometric mean of the sides; e.g. 1000×1600 gives
            // sqrt(1,600,000) ≈ 1265, times 0.005 ≈ 6.3 px, so corners come out at about 19 px.
            strokeUnit = sqrt(viewWidth * viewHeight.toFloat()) * 0.005f
            cornerRadius = strokeUnit * 3

            // Convert initial color to HSV
            val hsvResult = FloatArray(3)
            Color.colorToHSV(finalColor, hsvResult)
            hue = hsvResult[0]
            saturation = hsvResult[1]
            value = hsvResult[2]

            // Black area
            blackArea = RectF(
                viewWidth * 0.03f, viewHeight * 0.03f,
                viewWidth * 0.8f, viewHeight * 0.78f
            )
            // Runs from transparent at the top to opaque black at the bottom; drawn over the
            // saturation ramp it darkens downward, matching valueToY, where value 1 is the top
            // edge and 0 the bottom.
            blackGradient = LinearGradient(
                blackArea.centerX(), blackArea.top,
                blackArea.centerX(), blackArea.bottom,
                0, Color.BLACK, Shader.TileMode.CLAMP
            )

            // A white-to-pure-hue ramp at full value: the left edge is saturation 0 and the right
            // edge 1, matching saturationToX. It has to be rebuilt whenever hue changes, as the
            // touch handler does.
            saturationGradient = LinearGradient(
                blackArea.left, blackArea.centerY(),
                blackArea.right, blackArea.centerY(),
                Color.WHITE, Color.HSVToColor(floatArrayOf(hue, 1f, 1f)),
                Shader.TileMode.CLAMP
            )


            blackPaint.isDither = true
            blackPaint.shader = blackGradient
            saturationPaint.isDither = true
            saturationPaint.shader = saturationGradient

            // Hue area
            hueArea = RectF(
                viewWidth * 0.85f, viewHeight * 0.03f,
                viewWidth * 0.955f, viewHeight * 0.78f
            )

            // Reaches from just left of the hue bar to the view's right edge with the same top and
            // bottom, so a tap slightly beside the narrow bar still grabs hue.
            hueTouchArea = RectF(
                viewWidth * 0.84f, hueArea.top, viewWidth * 1f,
                hueArea.bottom
            )

            // Hue gradient
            hueGradient = LinearGradient(
                hueArea.centerX(), hueArea.top,
                hueArea.centerX(), hueArea.bottom,
                hueColors, hueStops,
                Shader.TileMode.CLAMP
            )


            huePaint.isDither = true
            huePaint.shader = hueGradient

            // Setup paints
            strokePaint.style = Paint.Style.STROKE


            // Find current coordinates
            cursorY = valueToY(value)
            // The handle positions depend on blackArea and hueArea, so they can only be computed
            // after both rectangles are built above.
            cursorX = saturationToX(saturation)
            hueHandleY = hueToY(hue)

            // Hue handle
            handleHalfHeight = 0.015f * (hueArea.bottom - hueArea.top)


            // The handle overhangs the bar by 15% of its width on each side and is 3% of the bar's
            // height tall in total.
            hueHandleRect = RectF(
                hueArea.left - 0.15f * hueArea.width(), hueHandleY - handleHalfHeight,
                hueArea.right + 0.15f * hueArea.width(), hueHandleY + handleHalfHeight
            )

            fillPaint.style = Paint.Style.FILL
            fillPaint.strokeWidth = 1f

            //Set button
            buttonRect = RectF(
                viewWidth * 0.06f, viewHeight * 0.835f,
                viewWidth * 0.94f, viewHeight * 0.97f
            )

            textPaint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            // Calculate text bounds using 'Set' as a reference
            textPaint.textSize = viewHeight * 0.065f
            val textBounds = Rect()
            val set: String = "Set"
            textPaint.getTextBounds(set, 0, set.length, textBounds)

            // Centers the text horizontally by its measured width; the baseline sits half the
            // glyph height below the button's center, which roughly centers the text vertically.
            labelX = viewWidth * 0.5f - textBounds.width() * 0.5f
            labelY = buttonRect.centerY() + textBounds.height() * 0.5f

            // The contrast color has to follow the reread finalColor before the drawing below uses
            // it.
            updateTextColor()
        }

        // Nothing is drawn until a non-zero width is known, because the rectangles and shaders are
        // built only then.
        if (viewWidth != 0) {
            // Black area
            canvas.drawRoundRect(blackArea, cornerRadius, cornerRadius, saturationPaint)
            // The order matters: first the saturation ramp, then the black overlay on top, which
            // together form the saturation/value square.
            canvas.drawRoundRect(blackArea, cornerRadius, cornerRadius, blackPaint)

            //Hue area
            canvas.drawRoundRect(hueArea, cornerRadius, cornerRadius, huePaint)

            //Black handle
            strokePaint.color = handleColor
            strokePaint.strokeWidth = strokeUnit*1f
            // The ring marks saturation and value and uses the contrast color from
            // updateTextColor.
            canvas.drawCircle(cursorX, cursorY, strokeUnit * 3.8f, strokePaint)


            strokePaint.color = handleDarkColor
            strokePaint.strokeWidth = strokeUnit*1.5f
            canvas.drawRoundRect(
                hueHandleRect, 3* strokeUnit, 0.3f * strokeUnit,
                strokePaint
            )

            // Paint Canvas with selected color
            fillPaint.style = Paint.Style.FILL
            fillPaint.color = finalColor
            canvas.drawRoundRect(buttonRect, cornerRadius, cornerRadius, fillPaint)
            // The same paint is switched to a light-gray stroke to outline the button and the
            // square; its style is set back to fill at the top of the next draw.
            fillPaint.color = handleLightColor
            fillPaint.style = Paint.Style.STROKE
            canvas.drawRoundRect(buttonRect, cornerRadius, cornerRadius, fillPaint)
            canvas.drawRoundRect(blackArea, cornerRadius, cornerRadius, fillPaint)
            canvas.drawText("Set", labelX, labelY, textPaint)
        }
    }

    //Convert hue value to Y position on the hue area
    private fun hueToY(alpha: Float): Float {
        // Hue 0 maps to the bottom and 360 to the top; e.g. 300 lands one sixth below the top,
        // where magenta sits in the strip.
        return hueArea.bottom - hueArea.height() * alpha / 360.0f
    }

    //Convert Y position on the hue area to hue value
    private fun yToHue(y: Float): Float {
        // Also stores the result in hue. It is the inverse of hueToY: the top gives 360 and the
        // bottom 0.
        hue = 360 * (1 - (y - hueArea.top) / hueArea.height())
        return hue
    }

    //Convert Saturation value to X position on the blackSaturation area
    private fun saturationToX(saturation: Float): Float {
        return blackArea.left + saturation * blackArea.width()
    }

    //Convert X position on the blackSaturation area to Saturation value
    private fun xToSaturation(x: Float): Float {
        // Also stores the result in saturation: the left edge gives 0 and the right edge 1.
        // Callers check or clamp x first, so the result stays within 0 to 1.
        saturation = (x - blackArea.left) / (blackArea.width())
        return saturation
    }

    //Convert value to Y position on the blackSaturation area
    private fun valueToY(value: Float): Float {
        return blackArea.bottom - value * blackArea.height()
    }

    //Convert Y position on the blackSaturation area to value with inverted Y-axis
    private fun yToValue(y: Float): Float {
        // Also stores the result in value: the bottom gives 0 and the top 1.
        value = (blackArea.bottom - y) / blackArea.height()
        return value
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null) {
            // Masking drops the pointer-index bits so the action is compared by kind; only down,
            // move, up and cancel are acted on.
            when (ev.action and MotionEvent.ACTION_MASK) {
                // Down and move share one path, so while touchMode is still 0 a move that slides
                // into an area starts a drag there.
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    var x = ev.x
                    var y = ev.y
                    when (touchMode) {
                        // No clamping is needed on entry, because contains already puts the point
                        // inside the square.
                        0 -> if ((blackArea.contains(x, y))) {
                            touchMode = 1 // Black touch
                            cursorX = x
                            cursorY = y
                            finalColor = Color.HSVToColor(
                                floatArrayOf(
                                    hue,
                                    xToSaturation(x), yToValue(y)
                                )
                            )

                            updateTextColor()

                        } else if ((hueTouchArea.contains(x, y))) {
                            // hueTouchArea has the same vertical range as hueArea, so y is already
                            // in range for yToHue.
                            touchMode = 2 // Hue touch

                            hueHandleRect.top = y - handleHalfHeight
                            hueHandleRect.bottom = y + handleHalfHeight
                            hueHandleY = y

                            hue = yToHue(y)
                            // The ramp is rebuilt with the new pure hue while saturation and value
                            // keep their last values, so only the hue of finalColor changes.
                            saturationGradient = LinearGradient(
                                blackArea.left, blackArea.centerY(),
                                blackArea.right, blackArea.centerY(),
                                Color.WHITE, Color.HSVToColor(floatArrayOf(hue, 1f, 1f)),
                                Shader.TileMode.CLAMP
                            )
                            saturationPaint.shader = saturationGradient
                            finalColor = Color.HSVToColor(
                                floatArrayOf(hue, saturation, value)
                            )
                            updateTextColor()

                        }
                        else if (buttonRect.contains(x, y)) {
                            // Later moves are ignored in mode 3, so one press fires the listener
                            // once, on touch down rather than on release.
                            touchMode = 3 // Button touch, clicked once
                            listener?.onSetClick()
                        }

                        1 -> {
                            // Clamping keeps the cursor on the square's edge and keeps saturation
                            // and value within 0 to 1 while the finger is dragged outside.
                            if (x < blackArea.left) x = blackArea.left
                            if (x > (blackArea.right)) x = blackArea.right
                            if (y < blackArea.top) y = blackArea.top
                            if (y > (blackArea.bottom)) y = blackArea.bottom
                            cursorX = x
                            cursorY = y
                            finalColor = Color.HSVToColor(
                                floatArrayOf(
                                    hue,
                                    xToSaturation(x), yToValue(y)
                                )
                            )
                            updateTextColor()
                        }
                        2 -> {
                            // Only y is clamped; x is ignored once a hue drag has started.
                            if (y < hueArea.top) y = hueArea.top
                            if (y > (hueArea.bottom)) y = hueArea.bottom
                            hueHandleRect.top = y - handleHalfHeight
                            hueHandleRect.bottom = y + handleHalfHeight
                            hueHandleY = y

                            saturationGradient = LinearGradient(
                                blackArea.left, blackArea.centerY(),
                                blackArea.right, blackArea.centerY(),
                                Color.WHITE, Color.HSVToColor(floatArrayOf(yToHue(y), 1f, 1f)),
                                Shader.TileMode.CLAMP
                            )
                            saturationPaint.shader = saturationGradient

                            // yToHue also updates the hue field, so later drags on the square use
                            // this hue.
                            finalColor = Color.HSVToColor(
                                floatArrayOf(yToHue(y), saturation, value)
                            )
                            updateTextColor()

                            saturationPaint.shader = saturationGradient
                        }
                        else -> {}
                    }
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Going back to mode 0 lets the next press pick any area.
                    touchMode = 0
                }
                else -> {}
            }
        }
        // Every event triggers a redraw and is consumed, including touches outside all areas.
        invalidate()
        return true
    }
}
