/*
 * Decides from the stored update config whether to show the update prompt, and opens URLs for the
 * store fallback only when some app can handle them.
 */
package zenvedor.snowfalllivewallpaper.dialogs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import zenvedor.snowfalllivewallpaper.core.PrefsStore

class UpdateChecker {
    public fun openUrlFrom(context: Context, url: String) {
        return openUrl(context, url)
    }

    private fun openUrl(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent)
        }
    }

    public fun checkForUpdate(ac: Activity) {
        val config =
            PrefsStore[ac.applicationContext].updateConfig

        val aliveCheck = ActivityAliveCheck(ac)
        val requestUpdate =
            config.getString("requestUpdate") == "true" // the server returns this flag as a string

        val sendOnlyTo: String = config.getString("sendOnlyTo")
        // A non-numeric value throws NumberFormatException, and any missing key throws
        // JSONException.
        val versionToCheck: Int = config.getString("versionToCheck").toInt()
        val showUpdatePrompt: () -> Unit = ShowUpdateDialogAction(
            this,
            aliveCheck,
            config,
            ac
        )
        // A package name in sendOnlyTo targets only that app; with "none", the prompt shows when
        // versionToCheck exceeds 55, so 56 shows it and 55 does not.
        if (requestUpdate) {
            if (sendOnlyTo != "none") {
                if (sendOnlyTo == ac.packageName) showUpdatePrompt.invoke()//update to this app only
            } else if (versionToCheck > 55) showUpdatePrompt.invoke() // update all apps
        }
    }

}
