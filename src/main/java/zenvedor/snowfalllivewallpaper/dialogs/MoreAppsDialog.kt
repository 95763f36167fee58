/*
 * Shows a small transparent dialog with no title near the top end of the screen, offering one
 * option that opens the publisher's app listing in the store. The dialog is inflated, shown, and
 * only then repositioned through its window attributes. Choosing the option reads the store name
 * from PrefsStore, tries the store app's publisher search, falls back to a web page, and then
 * dismisses the dialog.
 */
package zenvedor.snowfalllivewallpaper.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import me.drakeet.support.toast.ToastCompat
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.customs.GenericView

/**
 * Wrapping the activity makes the Dialog, applicationContext and startActivity calls below
 * delegate to that activity.
 */
class MoreAppsDialog(private val activity: Activity) : ContextWrapper(activity) {

    fun showMoreDialog() {
        // Returns early when the activity is finishing or destroyed, because a dialog cannot be
        // attached to its window then.
        if (activity.isFinishing || activity.isDestroyed) return
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.dialog_toast_more, null, false)
        val dialog = Dialog(this, android.R.style.Theme_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)//take away tittle bar
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(true)
        dialog.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))//make the dialog's background view transparent
        dialog.show()
        // Get the current Layoutparams
        val window = dialog.window
        if (window != null) {
            val windowParams: WindowManager.LayoutParams = window.attributes
            // With TOP or END gravity, x is measured inward from the end edge and y downward from
            // the top edge.
            windowParams.gravity = Gravity.TOP or Gravity.END
            windowParams.y = dpToPx(45.0f)
            windowParams.x = dpToPx(30.0f)
            window.attributes = windowParams
            // Setting the window position to the top end of the screen, offset by the margins above
        }

        val checkStoreToast: GenericView = view.findViewById(ViewIds.checkStoreToast) //check store option
        checkStoreToast.setListener(object : GenericView.OnToggleListener {
            override fun onToggle() {
                val checkStoreToastCheck: GenericView = view.findViewById(ViewIds.checkStoreToast)
                checkStoreToastCheck.setStateOn(false) // reset to false
            }

            override fun onStateChanged(state: Boolean) {
                val devName = PrefsStore[activity].storeInfo.storeName

                // A store name that is a single space is treated as not loaded, so only a toast is
                // shown.
                if (devName == " ") {
                    ToastCompat.makeText(applicationContext, "No internet, try again", Toast.LENGTH_LONG).show()
                } else{
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:$devName"))
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        // If no app handles the market scheme, startActivity throws
                        // ActivityNotFoundException and the web fallback runs.
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        startViewIntent(
                            activity,
                            "https://play.google.com/store/apps/developer?id=$devName"
                        )
                        // redirect if device doesnt have Google play store if not possible open up in browser
                    }
                }
                // This is reached after either the toast or a store attempt, so the dialog closes
                // in both cases.
                dialog.dismiss()
            }
        })
    }

    /**
     * Uses the system display density and truncates the result; at density 2.75, 45 dp gives
     * 123.75, which is returned as 123.
     */
    private fun dpToPx(dp: Float): Int {
        val metrics = Resources.getSystem().displayMetrics
        return (dp * metrics.density).toInt()
    }

    private fun startViewIntent(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Starts nothing when no app can handle the URL, so the fallback does nothing instead of
        // throwing.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        }
    }

}
