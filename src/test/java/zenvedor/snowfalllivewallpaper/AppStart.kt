/*
 * Runs the app the way the launcher starts it, against the local content server, for four seconds
 * of app time. It then saves a PNG of the window and prints which activity and last fragment it
 * settled on. The server is stopped in finally, so a failing start doesn't leave it running for
 * later tests.
 */
package zenvedor.snowfalllivewallpaper

import androidx.fragment.app.FragmentActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import zenvedor.server.ContentServer
import java.io.File

/** README's app start: the app as the launcher starts it, with the content server stand-in, until it settles. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    @Test
    fun start() {
        Host.startServer()
        try {
            val activity = Host.launch().get()
            Host.settle()
            // lastOrNull is the fragment added last; it is null when the activity isn't a
            // FragmentActivity or holds no fragments, and the println then shows null.
            val screen = (activity as? FragmentActivity)?.supportFragmentManager?.fragments?.lastOrNull()
            val png = Host.screenshot(activity, File("target/app-start.png"))
            println("Settled on ${activity.javaClass.simpleName} / ${screen?.javaClass?.simpleName}; screenshot: $png")
        } finally {
            ContentServer.stop()
        }
    }
}
