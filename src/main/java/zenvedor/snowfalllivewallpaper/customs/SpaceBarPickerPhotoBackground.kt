/*
 * Divides the width into nine equal cells: six colour swatches and then the three text cells.
 * buildLayout computes the geometry once per width, and onTouchEvent maps the release x back to a
 * cell index by dividing by cellWidth. choseColor keeps its last value when close is tapped, so a
 * listener can still read the previous choice.
 */
package zenvedor.snowfalllivewallpaper.customs

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.drawing.SolidRect
import zenvedor.snowfalllivewallpaper.drawing.TextLabel

/**
 * Bar of background choices for the photo cropper, in equal cells from start to end: colour
 * swatches, the blurred photo, the free colour picker and a close control. A tap on a choice sets
 * choseColor (a colour resource id, blurChoice or pickerChoice) and reports onColorChosen; a tap
 * on the last cell reports close.
 */
class SpaceBarPickerPhotoBackground @JvmOverloads constructor(c: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : CanvasView(c, attrs, defStyleAttr) {
    /**
     * Android resource ids are positive, so these negative markers cannot clash with the colour
     * ids.
     */
    private val blurChoice = -10
    private val pickerChoice = -20
    private val colors = intArrayOf(
        android.R.color.white, android.R.color.black, android.R.color.darker_gray,
        android.R.color.holo_blue_dark, android.R.color.holo_red_dark, android.R.color.holo_green_dark
    )
    private val words = arrayOf("Blur", "Pick", "Close")

    /**
     * White until a choice is tapped.
     */
    var choseColor = android.R.color.white
        private set
    private var listener: ChoiceListener? = null
    private var cellWidth = 0f
    private var pressed = false

    private lateinit var swatches: Array<SolidRect>
    private lateinit var labels: Array<TextLabel>

    interface ChoiceListener {
        fun onColorChosen()
        fun close()
    }

    fun setChoiceListener(newListener: ChoiceListener?) {
        listener = newListener
    }

    override fun buildLayout(h: Float) {
        // Width 900 gives a cellWidth of 100.
        cellWidth = width.toFloat() / (colors.size + words.size)
        // Each swatch is a circle 50% of the height wide, centred in its cell.
        val r = .25f * h
        swatches = Array(colors.size) { i ->
            val cx = (i + .5f) * cellWidth
            SolidRect(context, RectF(cx - r, .5f * h - r, cx + r, .5f * h + r), colors[i], r)
        }
        labels = Array(words.size) { i ->
            TextLabel(context, arrayOf(words[i]), .22f * h, R.color.passiveText, (colors.size + i + .5f) * cellWidth, .5f * h)
        }
    }

    override fun drawView(canvas: Canvas) {
        for (s in swatches) s.drawRoundRect(canvas)
        for (l in labels) l.draw(canvas)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (viewWidth > 0 && event != null) {
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> pressed = true
                MotionEvent.ACTION_UP -> {
                    // Example: a release at x 730 with cellWidth 100 gives cell 7, the picker.
                    val cell = (event.x / cellWidth).toInt()
                    // x must be non-negative because toInt truncates toward zero, which would put
                    // -50 into cell 0; indexes past the last cell match no branch.
                    if (pressed && event.x >= 0f && event.y in 0f..height.toFloat()) {
                        when {
                            cell < colors.size -> { choseColor = colors[cell]; listener?.onColorChosen() }
                            cell == colors.size -> { choseColor = blurChoice; listener?.onColorChosen() }
                            cell == colors.size + 1 -> { choseColor = pickerChoice; listener?.onColorChosen() }
                            cell == colors.size + 2 -> listener?.close()
                        }
                    }
                    // Cleared on every up, tapped or not.
                    pressed = false
                }
            }
        }
        return true
    }
}
