/*
 * Draws an optional vector icon followed by a text label, the pair centered as a group in the
 * view, or the label alone when the icon is hidden. XML attributes set the icon, the text and the
 * sizes as fractions of view height. The layout is built in onDraw on each width change and reused
 * on later frames.
 */
package zenvedor.snowfalllivewallpaper.customs

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.drawing.TextLabel

class IconWithText @JvmOverloads constructor(context: Context, attrs: AttributeSet?=null,defStyleAttr:Int=0): View(context, attrs, defStyleAttr) {

    /**
     * When showIcon is true this must name a vector drawable; onDraw forces the created drawable
     * non-null.
     */
    var iconRes = 0
    var sizeIcon = 1f
    var text = ""
    /**
     * When inflated from XML, a missing textSize falls back to .26 instead of this .75.
     */
    var textSize = .75f
    var textColor = R.color.iconWithText
    var gap = .4f
    var showIcon = true

    private var viewWidth = 0
    private var viewHeight = 0
    private lateinit var textDraw: TextLabel
    private var iconDrawable: VectorDrawableCompat? = null

    init {
        if (attrs != null) {
            context.obtainStyledAttributes(attrs, R.styleable.IconWithText).apply {
                iconRes     = getResourceId(R.styleable.IconWithText_iconRes, iconRes)
                sizeIcon    = getFloat(R.styleable.IconWithText_sizeIcon, 1f)
                textSize    = getFloat(R.styleable.IconWithText_textSize, .26f)
                showIcon    = getBoolean(R.styleable.IconWithText_showIcon, true)
                gap         = getFloat(R.styleable.IconWithText_gap, .4f)

                // A missing text attribute leaves text empty.
                getString(R.styleable.IconWithText_text)?.let { text = it }
                recycle()
            }
        }
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (viewWidth != width) {
            viewWidth = width
            viewHeight = height

            // With showIcon off no drawable is loaded and the label is created centered on the
            // view.
            if (showIcon) {
                iconDrawable = VectorDrawableCompat.create(context.resources, iconRes, null)!!
                val iconHeight = viewHeight * sizeIcon
                // Keeps the drawable's aspect ratio, e.g. height 40 with a 24x12 intrinsic size
                // gives width 80.
                val iconWidth = iconHeight * iconDrawable!!.intrinsicWidth / iconDrawable!!.intrinsicHeight
                // The label is first made at x 0 so its width can be measured; layout then moves
                // it to follow the icon.
                textDraw = TextLabel(context, arrayOf(text), viewHeight * textSize, textColor, 0f, viewHeight * .5f, false)
                // Half the width of icon, gap and text together, used to center the group
                val halfGroupWidth = (textDraw.getTextWidth() + iconWidth + viewHeight * gap) * .5f

                // E.g. view 300x50, gap .4, icon 40 wide and text 100 wide give halfGroupWidth 80,
                // an icon from x 70 to 110 and text starting at x 130.
                iconDrawable!!.setBounds(
                    (viewWidth * .5f - halfGroupWidth).toInt(), (viewHeight * .5f - iconHeight * .5f).toInt(),
                    (viewWidth * .5f - halfGroupWidth + iconWidth).toInt(), (viewHeight * .5f + iconHeight * .5f).toInt())
                textDraw.layout(viewWidth * .5f - halfGroupWidth + iconWidth + viewHeight * gap, viewHeight * .5f)
            } else textDraw = TextLabel(context, arrayOf(text), viewHeight * textSize, textColor, viewWidth * .5f, viewHeight * .5f)
        }
        // Zero width means no layout yet and textDraw is still uninitialized, so drawing must stop
        // here.
        if (viewWidth == 0) return

        textDraw.draw(canvas)
        if (showIcon)iconDrawable!!.draw(canvas)
    }

}
