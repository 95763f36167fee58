/*
 * Shows a dialog with a single button that closes it, and tracks whether the dialog is up through
 * PrefsStore.isThankYouDialogShown. The flag is set before the dialog is built. Stateless listener
 * objects clear it again on dismiss or cancel.
 */
package zenvedor.snowfalllivewallpaper.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.Window
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.customs.GenericView

/**
 * Wrapping the activity lets the dialog be created with this instance as its context.
 */
class ThankYouDialog(private val activity : Activity) : ContextWrapper(activity) {

    private object ResetOnDismissListener : DialogInterface.OnDismissListener {
        override fun onDismiss(dialog: DialogInterface) {
            PrefsStore.isThankYouDialogShown = false
        }
    }

    private object ResetOnCancelListener : DialogInterface.OnCancelListener {
        override fun onCancel(dialog: DialogInterface) {
            PrefsStore.isThankYouDialogShown = false
        }
    }

    fun show() {

        // When the activity is going away, the method returns before the flag is touched, so it
        // stays unchanged.
        if (activity.isFinishing || activity.isDestroyed) return

        PrefsStore.isThankYouDialogShown = true

        val layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contentView = layoutInflater.inflate(R.layout.dialog_thank_you, null, false)


        Dialog(this, android.R.style.Theme_Dialog).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(contentView)
            // An outside touch cancels the dialog, and a cancel also leads to a dismiss. Both
            // reset listeners can therefore run, each writing the same value.
            setCanceledOnTouchOutside(true)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Inside apply, show() resolves to Dialog.show rather than this class's show, so there
            // is no recursion.
            show()

            contentView.findViewById<GenericView>(ViewIds.thankYouButton).listener = object : GenericView.OnToggleListener {
                override fun onToggle() {
                    // onToggle forces the button back off, while onStateChanged closes the dialog
                    // on any state change.
                    contentView.findViewById<GenericView>(ViewIds.thankYouButton).setStateOn(false)
                }

                override fun onStateChanged(state: Boolean) {
                    this@apply.dismiss()
                }
            }

            setOnDismissListener(ResetOnDismissListener)
            setOnCancelListener(ResetOnCancelListener)
        }
    }
}
