package zenvedor.snowfalllivewallpaper

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import zenvedor.snowfalllivewallpaper.activities.Settings
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class SettingsAndViewsTest {
    private val mode = 1003
    private lateinit var prefs: PrefsStore

    @Before
    fun setUp() {
        Host.reset()
        prefs = PrefsStore.get(Host.context)
        prefs.currentModeValue = mode
        prefs.loadingActive = false
    }

    private fun frames(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A finger on [v] at the given share of its width, moved to [toX], then lifted. */
    private fun touch(v: View, x: Float = .5f, toX: Float = x) {
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val y = at[1] + .5f * v.height
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, share: Float) =
            v.rootView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, at[0] + share * v.width, y, 0))
        send(MotionEvent.ACTION_DOWN, x)
        send(MotionEvent.ACTION_MOVE, (x + toX) / 2)
        send(MotionEvent.ACTION_UP, toX)
    }

    private fun openSettings(): Settings {
        val a = Robolectric.buildActivity(Settings::class.java).setup().get()
        frames()
        return a
    }

    @Test
    fun sliderWritesThePicturesSlotAndRaisesTheSnowFlag() {
        val a = openSettings()
        a.findViewById<View>(ViewIds.snowOptions).performClick()
        frames()
        PrefsStore.adsEnabled = false
        val sb = a.findViewById<View>(ViewIds.snowOpacity)
        val f = sb.javaClass.getDeclaredField("viewWidth").apply { isAccessible = true }
        println("DBG vis=${a.findViewById<View>(ViewIds.snowHideable).visibility} w=${sb.width} drawnW=${f.get(sb)} shown=${sb.isShown} uptime=${SystemClock.uptimeMillis()}")
        touch(a.findViewById(ViewIds.snowOpacity), .5f, 1f)
        assertEquals(1f, prefs.snowOpacity.get(mode), 1e-4f)
        assertTrue(PrefsStore.adsEnabled)
    }
}
