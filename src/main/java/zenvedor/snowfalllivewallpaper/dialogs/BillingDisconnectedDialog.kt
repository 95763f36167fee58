/*
 * Shows a modal, untitled dialog over the given activity with two animated buttons: one closes the
 * dialog and the other opens this app's own store listing. A tap on either button only starts that
 * button's press animation, and only while neither button is animating. The real action runs later
 * in onRippleEnd, after the animation ends. The store link first tries the market: scheme and
 * falls back to the web listing when no app handles it.
 */
package zenvedor.snowfalllivewallpaper.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.Window
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.customs.SimpleTextButton

class BillingDisconnectedDialog {

    /**
     * Assigned in show and read by the listeners and the cancel callback; it stays unassigned when
     * show returns early for a finishing or destroyed activity.
     */
    private lateinit var dialog: Dialog

    fun show(activity: Activity) {
        // Does nothing when the activity is finishing or destroyed, since a dialog cannot then be
        // attached to its window.
        if (!activity.isFinishing && !activity.isDestroyed) {
            val prefs: PrefsStore = PrefsStore.get(activity.applicationContext)

            val layout =
                (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                    R.layout.dialog_billing_disconnected,
                    null,
                    false
                )

            dialog = Dialog(activity, android.R.style.Theme_Dialog)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout)
            // With outside touches ignored, the dialog closes only through a button or a
            // back-press cancel.
            dialog.setCanceledOnTouchOutside(false)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))//set transparent background
            dialog.show()

            layout.findViewById<SimpleTextButton>(ViewIds.closeButton)
                .setButtonListener(object : SimpleTextButton.ButtonListener {
                    override fun onClick() {
                        // Both buttons are checked, so a tap during any running press animation is
                        // ignored and the two actions can never overlap.
                        if (!layout.findViewById<SimpleTextButton>(ViewIds.closeButton).isAnimating())
                            if (!layout.findViewById<SimpleTextButton>(ViewIds.openStoreButton).isAnimating())
                                layout.findViewById<SimpleTextButton>(ViewIds.closeButton).playPressAnimation()
                    }

                    override fun onRippleEnd() {
                        dialog.dismiss()
                    }
                })

            layout.findViewById<SimpleTextButton>(ViewIds.openStoreButton)
                .setButtonListener(object : SimpleTextButton.ButtonListener {
                    override fun onClick() {
                        if (!layout.findViewById<SimpleTextButton>(ViewIds.closeButton).isAnimating())
                            if (!layout.findViewById<SimpleTextButton>(ViewIds.openStoreButton).isAnimating())
                                layout.findViewById<SimpleTextButton>(ViewIds.openStoreButton).playPressAnimation()
                    }

                    // The dialog is left open after the store is launched, so it is still there
                    // when the user returns.
                    override fun onRippleEnd() {
                        try {
                            val marketIntent = (Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" +
                                        activity.packageName))).setFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                            )
                            activity.startActivity(marketIntent)
                        } catch (exception: ActivityNotFoundException) {
                            viewUrl(
                                activity, "https://play.google.com" +
                                        "/store/apps/details?id=" + activity.packageName
                            )
                        }
                    }
                })

            dialog.setOnCancelListener(DialogInterface.OnCancelListener {
                dialog.dismiss()
            })
        }
    }

    /**
     * Starts the intent only when some activity resolves it, so with no browser the call silently
     * does nothing.
     */
    private fun viewUrl(context: Context, url: String) {
        (Intent(
            Intent.ACTION_VIEW,
            Uri.parse(url)
        ))?.also {
            if (it.resolveActivity(context.packageManager) != null)
                context.startActivity(it)
        }
    }

}
