/*
 * Asks the user to confirm a reset with Yes and No buttons, plus a toolbar close control, on an
 * untitled dialog. Each control gets a small listener class that holds the root view and the
 * dialog. Yes and No start a ripple only when neither button is already rippling, and their action
 * runs when the ripple ends: Yes calls onYesClick and then dismisses, while No only dismisses. The
 * close control is refused while either button ripples, so an action already under way cannot be
 * cut short.
 */
package zenvedor.snowfalllivewallpaper.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.customs.SimpleTextButton
import zenvedor.snowfalllivewallpaper.customs.SmallToolbarView

/**
 * As a ContextWrapper around the activity, this object serves as the Context for the Dialog it
 * builds.
 */
class ResetAnswerDialog(private val activity: Activity) : ContextWrapper(activity) {

    fun show(onYesClick: () -> Unit) {
        // Nothing is shown for an activity that is finishing or destroyed.
        if (activity.isFinishing || activity.isDestroyed) return

        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rootView = inflater.inflate(R.layout.dialog_reset_answer, null, false)
        // A tap outside the dialog does not cancel it, so the listeners below are the only way it
        // closes.
        val dialog = Dialog(this, android.R.style.Theme_Dialog).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(rootView)
            setCanceledOnTouchOutside(false)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog.show()

        rootView.findViewById<SimpleTextButton>(ViewIds.resetYes).setListener(
            ResetYesListener(
                rootView,
                onYesClick,
                dialog
            )
        )

        rootView.findViewById<SimpleTextButton>(ViewIds.resetNo).setListener(
            ResetNoListener(
                rootView,
                dialog
            )
        )

        rootView.findViewById<SmallToolbarView>(ViewIds.resetToolbar).setOnCloseListener(
            ResetCloseListener(
                rootView,
                dialog
            )
        )

    }

    /**
     * Closes the dialog without calling the callback.
     */
    private class ResetNoListener(
        private val view: View,
        private val dialog: Dialog
    ) : SimpleTextButton.ButtonListener {

        /**
         * The ripple starts only when neither Yes nor No is rippling, so only one action can be in
         * progress at a time.
         */
        override fun onClick() {
            if (!view.findViewById<SimpleTextButton>(ViewIds.resetYes).isRippling &&
                !view.findViewById<SimpleTextButton>(ViewIds.resetNo).isRippling
            ) {
                view.findViewById<SimpleTextButton>(ViewIds.resetNo).startRipple()
            }
        }

        /**
         * The dialog is dismissed only after the ripple animation has finished.
         */
        override fun onRippleEnd() {
            dialog.dismiss()
        }

    }

    /**
     * Runs the confirmed action once its ripple finishes.
     */
    private class ResetYesListener(
        private val view: View,
        private val onYesClick: () -> Unit,
        private val dialog: Dialog
    ) : SimpleTextButton.ButtonListener {

        override fun onClick() {
            if (!view.findViewById<SimpleTextButton>(ViewIds.resetYes).isRippling &&
                !view.findViewById<SimpleTextButton>(ViewIds.resetNo).isRippling
            ) {
                view.findViewById<SimpleTextButton>(ViewIds.resetYes).startRipple()
            }
        }

        /**
         * The callback runs before dismiss, so it runs while the dialog is still showing.
         */
        override fun onRippleEnd() {
            onYesClick()
            dialog.dismiss()
        }

    }

    private class ResetCloseListener(
        private val view: View,
        private val dialog: Dialog
    ) : SmallToolbarView.OnCloseListener {

        /**
         * The close control is ignored while either button ripples, so a pending Yes still reaches
         * onYesClick.
         */
        override fun onClose() {
            if (!view.findViewById<SimpleTextButton>(ViewIds.resetYes).isRippling &&
                !view.findViewById<SimpleTextButton>(ViewIds.resetNo).isRippling
            ) {
                dialog.dismiss()
            }
        }

    }

}
