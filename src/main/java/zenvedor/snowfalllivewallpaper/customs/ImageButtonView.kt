/*
 * Draws a centred vector icon with an optional tint and a ripple over the whole view, and reports
 * taps and ripple completion to a Listener. Layout work waits for onDraw. The first draw with a
 * new non-zero width sizes the icon and builds the click area and ripple, and later draws apply
 * icon or tint changes the setters have flagged. Setters only set flags and invalidate, so their
 * changes show on the next frame. A touch counts as a click only when the down and the up both
 * land inside the view and no ripple is running at the down.
 */
package zenvedor.snowfalllivewallpaper.customs

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.drawing.RevealCircle

class ImageButtonView @JvmOverloads constructor(c: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(c, attrs, defStyleAttr) {
    /**
     * Set by setImageResource and cleared by loadIcon. While it is true, the next draw rebuilds
     * the icon from imageRes.
     */
    private var iconDirty = false
    private var tintDirty = false
    private var icon: VectorDrawableCompat? = null
    /**
     * Holds a colour value, not a resource id. Assigning it directly sets no flag, so it reaches
     * the icon only through setTintResource or a later icon reload, and a reload treats 0 as no
     * tint.
     */
    var tintColor: Int = 0
    private var viewWidth = 0
    private var viewHeight = 0
    private var pressed = false
    /**
     * Becomes true once onDraw has built clickArea and ripple, and touches before that are
     * ignored.
     */
    private var ready = false

    var listener: Listener? = null
    var imageRes: Int = 0
    var sizeInside: Float = 0f
    /**
     * Both are lateinit and first assigned in onDraw. startRipple and isRippling must therefore
     * run only after a draw with a non-zero width, or the access throws.
     */
    private lateinit var clickArea: RectF
    private lateinit var ripple: RevealCircle

    init {
        if (attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.ImageButtonView)
            this.imageRes = ta.getResourceId(R.styleable.ImageButtonView_imageRes, 0)
            this.sizeInside = ta.getFloat(R.styleable.ImageButtonView_sizeInside, 0f)
            ta.recycle()
        }
    }

    /**
     * Rebuilds the drawable and centres it. Icon height is sizeInside times the view height, and
     * its width keeps the intrinsic aspect ratio. E.g. 200x100 view, sizeInside 0.6, 24x12 icon:
     * halfIconHeight 30, halfIconWidth 60, bounds (40, 20, 160, 80).
     */
    private fun loadIcon() {
        iconDirty = false
        // Throws if create returns null, so imageRes must name a vector drawable. Drawables of one
        // resource share their state, so the icon is mutated to keep its tint to itself.
        icon = VectorDrawableCompat.create(context.resources, imageRes, null)!!.mutate() as VectorDrawableCompat
        // A new drawable takes the tint already set.
        if (tintColor != 0) tintDirty = true
        val halfIconWidth = 0.5f*viewHeight*sizeInside*icon!!.intrinsicWidth/icon!!.intrinsicHeight
        val halfIconHeight = 0.5f*viewHeight*sizeInside
        icon!!.setBounds(
            (0.5f*viewWidth - halfIconWidth).toInt(),
            (0.5f*viewHeight - halfIconHeight).toInt(),
            (0.5f*viewWidth + halfIconWidth).toInt(),
            (0.5f*viewHeight + halfIconHeight).toInt()
        )
    }

    /**
     * Called from onDraw after loadIcon, so a freshly created drawable gets the tint in the same
     * frame.
     */
    private fun applyTint() {
        tintDirty = false
        icon?.setTint(tintColor)
        invalidate()
    }

    /**
     * The var listener already generates a JVM setListener, so this setter needs another JVM name
     * to avoid a signature clash. Both write the same field.
     */
    @JvmName("assignListener")
    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Its parameter is a Listener, so this overloads View.setOnClickListener rather than
     * overriding it.
     */
    fun setOnClickListener(listener: Listener?) = setListener(listener)

    /**
     * Resolves the colour with no theme and leaves applying it to the next draw.
     */
    fun setTintResource(colorId: Int) {
        tintColor = ResourcesCompat.getColor(context.resources, colorId, null)
        tintDirty = true
        invalidate()
    }

    /**
     * Same JVM name clash as setListener, here with the setter of the imageRes property.
     */
    @JvmName("applyImageRes")
    fun setImageRes(res: Int) = setImageResource(res)

    /**
     * Only flags the change, because the icon bounds need the view size that onDraw reads.
     */
    fun setImageResource(res: Int) {
        iconDirty = true
        imageRes = res
        invalidate()
    }

    fun startRipple() {
        ripple.setCenter(clickArea.centerX(), clickArea.centerY())
        ripple.setRunning(true)
        invalidate()
    }

    val isRippling: Boolean get() {
        return ripple.isRunning()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Only a width change triggers this setup, so a change of height alone keeps the old
        // bounds. The first non-zero width always passes, since viewWidth starts at 0.
        if (viewWidth != this.getWidth()) {
            viewWidth = this.getWidth()
            viewHeight = this.getHeight()
            if (imageRes != 0) {
                loadIcon()
            }
            clickArea = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
            ripple = RevealCircle(
                context,
                clickArea,
                R.color.rippleNeutral,
                0f,
                0f
            )
            ready = true
        }
        // A non-zero viewWidth means the setup above has run, so ripple is initialised. The icon
        // loads before the tint because loadIcon may raise tintDirty for the new drawable.
        if (viewWidth != 0) {
            if (iconDirty) loadIcon()
            if (tintDirty) applyTint()
            icon?.draw(canvas)
            // Drawn last so the ripple covers the icon. The lambda forwards to the listener's
            // onRippleEnd.
            ripple.draw(canvas, this) {
                listener?.onRippleEnd()
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (ready && event != null) {
            // Masking with ACTION_MASK keeps only the action code and drops the pointer index bits.
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    // Capture only if ripple is not running.
                    pressed = !ripple.isRunning() && clickArea.contains(event.x, event.y)
                }
                // Each down reassigns pressed, so an up outside the area only drops that one
                // gesture.
                MotionEvent.ACTION_UP -> {
                    if (pressed) {
                        if (clickArea.contains(event.x, event.y)) {
                            listener?.onClick()
                            pressed = false
                        }
                    }
                }
            }
        } // Consume event.
        // Returning true for the down as well keeps ACTION_UP coming to this view, even before the
        // view is ready.
        return true
    }

    interface Listener {
        fun onRippleEnd()
        fun onClick()
    }
}
