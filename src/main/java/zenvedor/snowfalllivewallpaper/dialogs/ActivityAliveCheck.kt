/*
 * Wraps an activity as a function that returns true only while it is neither finishing nor
 * destroyed.
 */
package zenvedor.snowfalllivewallpaper.dialogs

import android.app.Activity

class ActivityAliveCheck(private val activity: Activity) : () -> Boolean {
    override fun invoke(): Boolean {
        return isAlive()
    }

    private fun isAlive(): Boolean {
        return !activity.isFinishing && !activity.isDestroyed
    }
}
