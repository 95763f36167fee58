/*
 * Draws a toggle-style button as a custom View. On the first draw at a new width it builds the
 * body, an optional drop shadow, a text label and a ripple, then paints them on every frame.
 * Touches only raise onToggle on the listener; the look changes only when the owner then calls
 * setStateOn or setStateOff. setStateOn starts the ripple and stores the state, and the ripple's
 * completion callback in onDraw applies the active colors and calls onStateChanged. setStateOn and
 * setStateOff use objects built in onDraw, so they need a completed first draw.
 */
package zenvedor.snowfalllivewallpaper.customs

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.drawing.GradientRect
import zenvedor.snowfalllivewallpaper.drawing.OffscreenBuffer
import zenvedor.snowfalllivewallpaper.drawing.RevealCircle
import zenvedor.snowfalllivewallpaper.drawing.TextLabel

class GenericView @JvmOverloads constructor(context: Context, attrs: AttributeSet?=null, defStyleAttr:Int=0): View(context, attrs, defStyleAttr) {

    /**
     * These color fields and the two arrays below hold resource IDs, not color values, and are
     * handed to the drawing helpers as they are.
     */
    var passiveColor = R.color.passiveButtons
    var textColorPassive = R.color.passiveText
    var textColorActive = R.color.brightColor
    var textColorMarked = R.color.markedText
    var useShadow = true
    var text = ""
    /**
     * Shadow and text sizes are fractions: shadowLength, shadowDistanceVertical and textSize scale
     * by view height, shadowDistanceHorizontal by view width; e.g. height 100 and shadowLength 0.2
     * inset the body by 20 px on each side.
     */
    var shadowLength = 0.2f
    var shadowDistanceVertical = 0.05f
    var shadowDistanceHorizontal = 0.03f
    var shadowTransparency = 0.4f
    var textSize = 0.22f
    var active = false
    var useMarkedText = false
    var noColorAnimation = false
    /**
     * radius times the body height gives rippleRadius, which is passed to both the body and the
     * ripple.
     */
    var radius = 0f
    var horizontalGradient = false

    /**
     * Holds the value given to setStateOn until the ripple ends, when it is passed to
     * onStateChanged.
     */
    private var reportedState = false

    private var viewWidth = 0
    private var viewHeight = 0
    private var pressed = false
    /**
     * Becomes true once onDraw has built the layout; touches before that are consumed and ignored.
     */
    private var ready = false
    var listener: OnToggleListener? = null

    private lateinit var shadow: OffscreenBuffer
    private lateinit var buttonBody: GradientRect
    private var textDraw: TextLabel? = null
    private lateinit var clickArea:RectF
    private lateinit var ripple: RevealCircle
    private var rippleRadius = 0f

    /**
     * Both entries hold the same ID so the pair matches the two-entry activeColors; init
     * overwrites both with the passiveColor attribute.
     */
    private val passiveColors = intArrayOf(R.color.passiveButtons, R.color.passiveButtons)
    private val activeColors = intArrayOf(R.color.brightButtons, R.color.darkButtons)

    init {
        attrs?.let {
            context.obtainStyledAttributes(attrs, R.styleable.GenericView).apply {
                // When inflated from XML the text attribute is required; the !! throws if it is
                // missing.
                text                    = getString  (R.styleable.GenericView_text)!!
                active                  = getBoolean (R.styleable.GenericView_active, false)
                useMarkedText           = getBoolean (R.styleable.GenericView_useMarkedText, false)
                useShadow               = getBoolean (R.styleable.GenericView_useShadow, true)
                noColorAnimation        = getBoolean (R.styleable.GenericView_noColorAnimation, false)
                radius                  = getFloat   (R.styleable.GenericView_radius, 0f)
                textSize                = getFloat   (R.styleable.GenericView_textSize, 0.22f)
                shadowLength            = getFloat   (R.styleable.GenericView_shadowLength, 0.2f)
                shadowDistanceVertical  = getFloat   (R.styleable.GenericView_shadowDistanceVertical, 0.05f)
                shadowDistanceHorizontal= getFloat   (R.styleable.GenericView_shadowDistanceHorizontal, 0.03f)
                shadowTransparency      = getFloat   (R.styleable.GenericView_shadowTransparency, 0.4f)
                horizontalGradient      = getBoolean (R.styleable.GenericView_horizontalGradient, false)
                // The attribute is copied into both passiveColors entries here only, so assigning
                // passiveColor in code later does not change the array.
                passiveColor            = getResourceId(R.styleable.GenericView_passiveColor, passiveColor)
                passiveColors[0]        = passiveColor
                passiveColors[1]        = passiveColor
                recycle()
            }
        }
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Layout is rebuilt whenever the width changes
        if (viewWidth != width) {
            viewWidth = width
            // Only a width change triggers a rebuild; a height-only change keeps the old
            // viewHeight and rects.
            viewHeight = height

            val buttonRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
            var shadowRect: RectF
            var centeredRect: RectF
            if (useShadow) {
                // E.g. a 300x100 view with shadowLength 0.2 gives a 260x60 body at (20,20),
                // leaving a margin for the shadow.
                buttonRect.inset(shadowLength * buttonRect.height(), shadowLength * buttonRect.height())
                // centeredRect keeps the body's centered position for drawing into the shadow
                // buffer; shadowRect starts as the whole view.
                centeredRect = RectF(buttonRect)
                shadowRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())

                // If the vertical distance exceeds the inset, the body rises by the full inset to
                // the top edge and the shadow keeps its bottom but loses the excess from its top,
                // e.g. height 100, length 0.2, distance 0.3 gives a shadow from y 10 to 100;
                // otherwise the body rises by the distance alone.
                if (shadowDistanceVertical > shadowLength) {
                    buttonRect.offset(0f, -shadowLength * viewHeight)
                    val shadowInset = (shadowDistanceVertical - shadowLength) * viewHeight * 0.5f
                    shadowRect.top += shadowInset
                    shadowRect.bottom -= shadowInset
                    shadowRect.offset(0f, shadowInset)
                } else buttonRect.offset(0f, -shadowDistanceVertical * viewHeight)

                // The shadow loses shadowDistanceHorizontal times the width from its left and
                // keeps its right edge, e.g. width 300 and 0.03 gives x 9 to 300.
                val shadowInset = .5f * shadowDistanceHorizontal * viewWidth
                shadowRect.left += shadowInset
                shadowRect.right -= shadowInset
                shadowRect.offset(shadowInset, 0f)

                rippleRadius = buttonRect.height() * radius

                // The body is created with activeColors whatever the state; the setColors call
                // after the shadow is captured picks the pair for the current state.
                buttonBody = GradientRect(context, RectF(centeredRect), activeColors, horizontalGradient, rippleRadius)
                shadow = OffscreenBuffer(this, shadowTransparency, viewWidth, viewHeight)

                // The button shape is drawn into the shadow buffer before the button is moved to its own place
                buttonBody.drawRoundRect(shadow.getCanvas())
                shadow.load(shadowRect)
                buttonBody.rect.set(buttonRect)
                buttonBody.setColors(if (active) activeColors else passiveColors)
            } else {
                rippleRadius = buttonRect.height() * radius
                buttonBody = GradientRect(context, RectF(buttonRect), if (active) activeColors else passiveColors, horizontalGradient, rippleRadius)
            }

            // Copies the body's final rect, so touches count only on the body and not on the
            // shadow margin.
            clickArea = RectF(buttonBody.rect)
            // Text color precedence: active first, then useMarkedText, then passive.
            val textColor = if (active) textColorActive else if (useMarkedText) textColorMarked else textColorPassive
            // Text is centered horizontally on the view but vertically on the body, which sits
            // above center when a shadow is used.
            textDraw = TextLabel(context, arrayOf(text), textSize * viewHeight, textColor, viewWidth * .5f, buttonRect.centerY())
            ripple = RevealCircle(context, buttonBody.rect, R.color.rippleNeutral, rippleRadius, rippleRadius)

            ready = true
        }
        // A zero width means no layout has been built yet, so nothing is drawn.
        if (viewWidth == 0) return

        // The shadow is painted only while active, so a button that is off shows none.
        if (useShadow && active) shadow.draw(canvas)
        buttonBody.drawRoundRect(canvas)
        textDraw?.draw(canvas)

        // When the ripple finishes, the active colors are applied to a button still on unless
        // noColorAnimation is set, and reportedState is reported.
        ripple.draw(canvas, this) {
            if (!noColorAnimation && active) {
                buttonBody.setColors(activeColors)
                textDraw?.setTextColor(textColorActive)
                active = true
            }

            listener?.onStateChanged(reportedState)
        }
    }

    /**
     * Reads the lateinit ripple, so it throws before the first layout.
     */
    val isRippling: Boolean get() = ripple.isRunning()

    /**
     * onToggle fires on a completed tap; onStateChanged fires when a ripple completes, with the
     * last value given to setStateOn, or false if none.
     */
    interface OnToggleListener {
        fun onToggle()
        fun onStateChanged(on:Boolean)
    }

    /**
     * The JvmName keeps this from clashing on the JVM with the setter generated for the public
     * listener property.
     */
    @JvmName("assignListener")
    fun setListener(newListener: OnToggleListener?) { listener = newListener }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (!ready || event == null) return true
        when(event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                // A press starts only when no ripple runs, the button is off (or noColorAnimation
                // allows pressing while on) and the touch lands inside the body.
                pressed = !ripple.isRunning() && (!active || noColorAnimation) && clickArea.contains(event.x, event.y)
            }
            MotionEvent.ACTION_UP -> {
                // The release must also land inside the body; moves are not tracked, so a finger
                // that leaves and returns still counts.
                if (pressed && clickArea.contains(event.x, event.y)) {
                    listener?.onToggle()
                    pressed = false
                }
            }
        }
        return true
    }

    fun setButtonText(txt: String) {
        if (text != txt) {
            text = txt
            textDraw = null

            // Before layout viewWidth and viewHeight are 0, so this label has zero size at the
            // origin until onDraw rebuilds it on the first width change.
            textDraw = TextLabel(context, arrayOf(text), textSize * viewHeight,
                if (active) textColorActive else if (useMarkedText) textColorMarked else textColorPassive,
                viewWidth * .5f,
                if (::buttonBody.isInitialized) buttonBody.rect.centerY() else viewHeight * .5f)
            invalidate()
        }
    }

    /**
     * The non-instant form: the colors switch without starting a ripple.
     */
    fun turnOff() = setStateOff()

    fun setStateOff(instant: Boolean = false) {
        // instant forces the switch even when already off and also starts a ripple from the body
        // center, whose end calls onStateChanged.
        if (active || instant) {
            active = false
            // The colors switch immediately. This needs a completed layout because buttonBody is
            // lateinit.
            buttonBody.setColors(passiveColors)
            textDraw?.setTextColor(textColorPassive)
            if (instant) {
                ripple.setCenter(clickArea.centerX(), clickArea.centerY())
                ripple.setRunning(true)
            }
            invalidate()
        }
    }

    fun setStateOn(state:Boolean) {
        // A button already on is ignored unless noColorAnimation is set; active becomes true at
        // once, while the active colors come from the ripple callback in onDraw.
        if(!active || noColorAnimation) {
            reportedState = state
            active = true
            ripple.setCenter(clickArea.centerX(), clickArea.centerY())
            ripple.setRunning(true)
            invalidate()
        }
    }
}
