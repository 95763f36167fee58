/*
 * Opens a chooser for writing a feedback email, prefilled with the feedback address, a subject
 * built from the app name and a starter body. The send intent is copied once per app that handles
 * mailto: links, and each copy is pinned to that app. The copies are offered in a chooser, which
 * keeps other share targets out. A toast reports when no activity can take the intent.
 */
package zenvedor.snowfalllivewallpaper.core

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.widget.Toast
import java.util.Stack
import zenvedor.snowfalllivewallpaper.R
import me.drakeet.support.toast.ToastCompat

class FeedbackEmailer(private val context: Context) {

    //code to create a chooser with only email clients
    private fun createEmailChooser(intent: Intent, chooserTitle: CharSequence): Intent {
        // Need to modify the share intent to launch the user's email app.
        // Create a list of the packages that handle mailto: links.

        val targetShareIntents = Stack<Intent>()

        // This intent only serves as a probe to find email apps; the copies below keep the
        // original ACTION_SEND intent with its extras and flags.
        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        val resInfos = context.packageManager.queryIntentActivities(emailIntent, 0)
        if (!resInfos.isEmpty()) {
            for (resInfo in resInfos) {
                val targeted = Intent(intent)
                targeted.setPackage(resInfo.activityInfo.packageName)
                targetShareIntents.add(targeted)
            }
        }

        var chooserIntent: Intent

        if (!targetShareIntents.isEmpty()) {
            // The first pinned copy becomes the chooser's main target and the remaining ones go in
            // EXTRA_INITIAL_INTENTS, so every email app appears.
            chooserIntent = Intent.createChooser(targetShareIntents.removeAt(0), chooserTitle)
            chooserIntent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(
                    arrayOfNulls<Parcelable>(targetShareIntents.size)
                )
            )
        } else {
            chooserIntent = Intent.createChooser(intent, chooserTitle)
        }

        return chooserIntent
    }

    fun sendFeedbackEmail() {
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.type = "*/*"
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback ${context.getString(R.string.app_name)}")
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Your message here: ")
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        try {
            context.startActivity(createEmailChooser(emailIntent, "Send email using..."))
        } catch (ex: ActivityNotFoundException) {
            ToastCompat.makeText(context, "No email clients installed.", Toast.LENGTH_SHORT).show()
        }
    }
}
