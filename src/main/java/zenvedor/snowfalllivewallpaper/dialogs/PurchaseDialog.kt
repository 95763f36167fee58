/*
 * Shows an untitled dialog over an Activity that offers the premium upgrade, and connects its
 * premium button and close control to a BillingManager. show() sets the static
 * PrefsStore.isPurchaseDialogShown flag, and the dismiss listener added at the end clears it, so
 * every path that closes the dialog resets the flag: close, completed purchase, unavailable
 * billing, or a call to dismiss(). Three callbacks are handed to BillingManager, and each one
 * checks that the dialog is still showing and the activity is alive before it touches the dialog
 * or shows a toast.
 */
package zenvedor.snowfalllivewallpaper.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.Window
import android.widget.Toast
import me.drakeet.support.toast.ToastCompat
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.core.BillingManager
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.customs.GenericView
import zenvedor.snowfalllivewallpaper.customs.SmallToolbarView

class PurchaseDialog {

    private lateinit var prefs: PrefsStore
    private lateinit var dialog: Dialog

    fun show(activity: Activity, onPurchaseCompleted: () -> Unit) {
        if (activity.isFinishing || activity.isDestroyed) return
        // This is set before any view work, and only PurchaseDismissListener clears it. If the
        // activity is already finishing, the early return above leaves the flag untouched.
        PrefsStore.isPurchaseDialogShown = true
        prefs = PrefsStore.get(activity.applicationContext)

        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rootView = inflater.inflate(R.layout.dialog_purchase, null, false)
        val purchaseDialog = Dialog(activity, android.R.style.Theme_Dialog).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(rootView)
            setCanceledOnTouchOutside(false)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        purchaseDialog.show()
        this.dialog = purchaseDialog

        // Each callback guards against a result that arrives after the user closed the dialog or
        // left the screen. In that case it does nothing, so it never dismisses twice and never
        // toasts from a dead activity.
        val onUnavailable: () -> Unit = {
            if (dialog.isShowing && !activity.isFinishing && !activity.isDestroyed) {
                dialog.dismiss()
                ToastCompat.makeText(activity.applicationContext, "Purchase not available!", Toast.LENGTH_LONG).show()
            }
        }
        val onPriceLoaded: (String) -> Unit = {
            if (dialog.isShowing && !activity.isFinishing && !activity.isDestroyed) {
                // The label joins fixed text with the stored price. For example, a stored "1.99"
                // gives "Go Premium   1.99".
                val text = "Go Premium   ${prefs.price.get()}"
                rootView.findViewById<GenericView>(ViewIds.premiumButton).setButtonText(text)
            }
        }
        val onPurchase: () -> Unit = {
            if (dialog.isShowing && !activity.isFinishing && !activity.isDestroyed) {
                onPurchaseCompleted()
                dialog.dismiss()
            }
        }
        // A new BillingManager is built on each show() and holds the three guarded callbacks
        // above.
        val billingManager = BillingManager(activity, onPurchase, onUnavailable, onPriceLoaded)

        rootView.findViewById<GenericView>(ViewIds.premiumButton).apply {
            listener = object : GenericView.OnToggleListener {
                override fun onToggle() {
                    // A toggle is put back with setStateOn(false) only while the button is not in
                    // the middle of a ripple.
                    if(!rootView.findViewById<GenericView>(ViewIds.premiumButton).isRippling) rootView.findViewById<GenericView>(ViewIds.premiumButton).setStateOn(false)
                }
                override fun onStateChanged(checked: Boolean) {
                    // The purchase flow starts only while the dialog is still up.
                    if (dialog.isShowing) billingManager.launchPurchaseFlow()
                }
            }
        }

        rootView.findViewById<SmallToolbarView>(ViewIds.purchaseToolbar).apply{
            setOnCloseListener(object : SmallToolbarView.OnCloseListener {
                override fun onClose() {
                    dialog.dismiss()
                }
            })
        }

        // This is added after all the wiring, and it covers every dismiss call, including the
        // external dismiss() below.
        dialog.setOnDismissListener(PurchaseDismissListener)
    }

    fun dismiss() {
        // This does nothing until show() has actually built a dialog, for example when show()
        // returned early.
        if(this::dialog.isInitialized) dialog.dismiss()
    }

    /**
     * A single shared object, because the flag it clears is static and not tied to any one
     * instance.
     */
    private object PurchaseDismissListener : DialogInterface.OnDismissListener {
        override fun onDismiss(di: DialogInterface) {
            PrefsStore.isPurchaseDialogShown = false
        }
    }

}
