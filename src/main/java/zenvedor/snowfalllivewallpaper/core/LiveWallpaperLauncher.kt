/*
 * Opens a system screen for picking this live wallpaper by trying three intents in turn, moving to
 * the next one on each ActivityNotFoundException. After a launch succeeds, it marks the preview as
 * launching, open and in preview mode in PreviewState. When nothing can be launched, it clears the
 * launching and open flags and shows a toast.
 */
package zenvedor.snowfalllivewallpaper.core

import android.app.Activity
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.widget.Toast
import me.drakeet.support.toast.ToastCompat
import zenvedor.snowfalllivewallpaper.LwLauncher
import zenvedor.snowfalllivewallpaper.R

class LiveWallpaperLauncher(private val activity: Activity) {

	fun openWallpaperChooser() {
		val intent = Intent()
		try {
			intent.action = WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER
			// The package and canonical class name of LwLauncher form the component that is
			// preselected in the preview; if either is null, no intent is sent.
			val packageName = LwLauncher::class.java.getPackage()?.name
			val className = LwLauncher::class.java.canonicalName
			if (className != null && packageName != null) {
				intent.putExtra(
					WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
					ComponentName(packageName, className)
				)
				activity.startActivityForResult(intent, 100)
				// The flags are set only after startActivityForResult returned without throwing,
				// so a launch that throws does not mark the preview open.
				PreviewState.apply {
					launchingPreview = true
					previewOpen = true
					previewMode = true
				}
			} else {
				PreviewState.apply {
					launchingPreview = false
					previewOpen = false
				}
				ToastCompat.makeText(
					activity.applicationContext,
					"We are sorry but your device does not support this live wallpaper :( ",
					Toast.LENGTH_LONG
				).show()
			}
		} catch (e: ActivityNotFoundException) {
			try {
				// This generic chooser cannot preselect the wallpaper, so the toast asks the user
				// to pick the app by name.
				val intent2 = Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER)
				activity.startActivityForResult(intent2, 100)
				PreviewState.apply {
					launchingPreview = true
					previewOpen = true
					previewMode = true
				}
				ToastCompat.makeText(
					activity.applicationContext,
					"Choose ${activity.getString(R.string.app_name)} from list",
					Toast.LENGTH_LONG
				).show()
			} catch (e1: ActivityNotFoundException) {
				try {
					val intent3 = Intent()
					// Last resort: a device-specific action string, tried only when both system
					// actions are missing.
					intent3.action = "com.bn.nook.CHANGE_WALLPAPER"
					activity.startActivityForResult(intent3, 100)
					PreviewState.apply {
						launchingPreview = true
						previewOpen = true
						previewMode = true
					}
				} catch (e2: ActivityNotFoundException) {
					PreviewState.apply {
						launchingPreview = false
						previewOpen = false
					}
					ToastCompat.makeText(
						activity.applicationContext,
						"We are sorry but your device does not support live wallpapers :( ",
						Toast.LENGTH_LONG
					).show()
				}
			}
		}
	}
}
