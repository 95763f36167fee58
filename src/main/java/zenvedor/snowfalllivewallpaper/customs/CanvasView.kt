/*
 * Base class for the app's hand-drawn widgets: onDraw decides when to rebuild the geometry, and
 * subclasses only supply buildLayout and drawView. Because the layout is built lazily during a
 * draw, anything that buildLayout sets up is lateinit or nullable and must not be read before the
 * first draw. Touch handlers in subclasses check viewWidth first so that they never reach that
 * unset state.
 */
package zenvedor.snowfalllivewallpaper.customs

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/**
 * A view drawn entirely on the canvas. Its layout is built in buildLayout on the first draw and
 * again whenever the width changes; until a layout of non-zero width is built nothing is drawn,
 * and viewWidth stays 0 (the subclasses take no touch before that).
 */
abstract class CanvasView(c: Context, attrs: AttributeSet?, defStyleAttr: Int) : View(c, attrs, defStyleAttr) {
    /**
     * The width the current layout was built for; every draw compares it with width.
     */
    protected var viewWidth = 0
        private set

    /**
     * Builds the layout for the current size; h is the view's height.
     */
    protected abstract fun buildLayout(h: Float)

    protected abstract fun drawView(canvas: Canvas)

    /**
     * Returning false postpones the build; viewWidth keeps its old value, so the check repeats on
     * the next draw.
     */
    protected open fun canBuildLayout() = true

    /**
     * The android:text the view was inflated with, or "".
     */
    protected fun textAttr(attrs: AttributeSet?): String {
        if (attrs == null) return ""
        val ta = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        val text = ta.getString(0) ?: ""
        // The TypedArray is recycled before returning, as the platform requires.
        ta.recycle()
        return text
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Only width is compared, so a change in height alone does not rebuild the layout.
        if (viewWidth != width && canBuildLayout()) {
            viewWidth = width
            buildLayout(height.toFloat())
        }
        if (viewWidth != 0) drawView(canvas)
    }
}
