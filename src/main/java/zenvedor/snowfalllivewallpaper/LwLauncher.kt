/*
 * Live-wallpaper service entry point: when the service creates its libGDX application, it hands
 * initialize a PictureRenderer built from the service and a configuration with the accelerometer
 * and gyroscope switched off, so the scene does not react to device motion.
 */
package zenvedor.snowfalllivewallpaper

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService
import zenvedor.snowfalllivewallpaper.wallengine.PictureRenderer

/**
 * The live wallpaper that LiveWallpaperLauncher offers in the system chooser. It draws what
 * PrefsStore.picType and picIds name; activities.Settings is its settings screen.
 */
class LwLauncher : AndroidLiveWallpaperService() {
    override fun onCreateApplication() {
        super.onCreateApplication()
        val config = AndroidApplicationConfiguration()
        config.useAccelerometer = false
        config.useGyroscope = false
        initialize(PictureRenderer(this), config)
    }
}
