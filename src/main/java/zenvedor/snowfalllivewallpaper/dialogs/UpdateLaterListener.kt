package zenvedor.snowfalllivewallpaper.dialogs

import android.app.Dialog
import android.view.View
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.customs.GenericView

class UpdateLaterListener(
    private val owner: ShowUpdateDialogAction,
    private val layout: View,
    private val dialog: Dialog,
    private val blockUI: Boolean
) : GenericView.OnToggleListener {

    /**
     * Resets the later option only while neither option is rippling, so an animation already
     * running is not cut short.
     */
    override fun onToggle() {
        val updateNow: GenericView = layout.findViewById(ViewIds.updateNow)
        if (!updateNow.isRippling) {
            val updateLater: GenericView =
                layout.findViewById(ViewIds.updateLater) //update later close option
            if (!updateLater.isRippling) updateLater.setStateOff(true) // reset to false
        }
    }

    /**
     * The dialog is dismissed first; with blockUI the activity is then finished, but only if it is
     * still alive.
     */
    override fun onStateChanged(state: Boolean) {
        dialog.dismiss()
        if (owner.aliveCheck.invoke() && blockUI)//if ui is blocked then exit app if user wants to update later
            owner.activity.finish()
    }
}
