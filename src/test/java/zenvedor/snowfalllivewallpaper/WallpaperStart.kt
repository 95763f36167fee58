/*
 * Starts the wallpaper through Host with the GL shadow and draws 60 frames; it passes unless
 * starting or drawing throws, and then prints the count.
 */
package zenvedor.snowfalllivewallpaper

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** README's wallpaper start: the service bound as the system binds it, frames drawn through the GL stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWallpaperEngine::class])
class WallpaperStart {
    @Test
    fun start() {
        val frames = 60
        Host.startWallpaper(frames)
        println("LwLauncher drew $frames frames")
    }
}
