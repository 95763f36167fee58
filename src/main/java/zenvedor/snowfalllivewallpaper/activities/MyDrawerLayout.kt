/*
 * A DrawerLayout that passes no touch to the drawer logic unless swiping is enabled or the start
 * drawer is already visible. A closed drawer therefore cannot be swiped open, but an open one can
 * still be dragged or dismissed. While the drawer logic is off, both handlers return false so that
 * touches go to the children.
 */
package zenvedor.snowfalllivewallpaper.activities

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

class MyDrawerLayout(context: Context, attrs: AttributeSet?) : DrawerLayout(context, attrs) {
    private var swipeEnabled = false // initially swipe is disabled

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (swipeEnabled || isDrawerVisible(GravityCompat.START)) {
            try {
                super.onInterceptTouchEvent(ev)
            } catch (e: Exception) {
                // An exception from the base handler is reported as an interception, so the rest
                // of the gesture goes to onTouchEvent.
                true // catching exceptions
            }
        } else {
            false
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (swipeEnabled || isDrawerVisible(GravityCompat.START)) {
            super.onTouchEvent(ev)
        } else {
            false
        }
    }
}
