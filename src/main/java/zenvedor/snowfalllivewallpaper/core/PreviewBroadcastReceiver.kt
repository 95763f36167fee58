/*
 * Registers itself with the local broadcast manager on construction and listens for three actions
 * prefixed with the package name. They close the preview, start the wallpaper chooser and close
 * the whole app, each carried out on the given activity.
 */
package zenvedor.snowfalllivewallpaper.core

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.SystemClock
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class PreviewBroadcastReceiver(
    private val activity: Activity
) : BroadcastReceiver() {

    private var nextStartAllowedTime: Long = 0

    init {
        val intentFilter = IntentFilter().apply {
            addAction(activity.packageName + ".closePreview")
            addAction(activity.packageName + ".startWall")
            addAction(activity.packageName + ".closeApp")
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(this, intentFilter)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        when (action) {
            "${activity.packageName}.closePreview" -> {
                // Finishes whichever activity this one started with request code 100.
                activity.finishActivity(100)
            }
            "${activity.packageName}.startWall" -> {
                // Throttles launches: after one fires, further startWall broadcasts within 500 ms
                // are dropped; the first one passes because the time starts at 0.
                if (SystemClock.uptimeMillis() > nextStartAllowedTime) {
                    LiveWallpaperLauncher(activity).openWallpaperChooser()
                    nextStartAllowedTime = SystemClock.uptimeMillis() + 500
                }
            }
            "${activity.packageName}.closeApp" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.finishAndRemoveTask()
                }
                activity.finishAffinity()
            }
        }
    }
}
