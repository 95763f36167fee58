/*
 * Handles the update-now button: a state change sends the user to the store page of the configured
 * package, with a web fallback, and leaves the dialog open. Toggles are ignored while either
 * button is rippling.
 */
package zenvedor.snowfalllivewallpaper.dialogs

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.customs.GenericView

class UpdateNowListener(
    private val owner: ShowUpdateDialogAction,
    private val layout: View,
    private val storePackageToUpdate: String
) : GenericView.OnToggleListener{
    override fun onToggle() {
        val updateNow: GenericView = layout.findViewById(ViewIds.updateNow) //update now submit option
        // setStateOn(false) runs only when neither button has a ripple in progress.
        if (!updateNow.isRippling) {
            val updateLater: GenericView = layout.findViewById(ViewIds.updateLater) //update later close option
            if (!updateLater.isRippling) updateNow.setStateOn(false) // reset to false
        }
    }

    override fun onStateChanged(state: Boolean) {
        //go to store to update
        try {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$storePackageToUpdate")
            )
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Throws ActivityNotFoundException when no app handles the market scheme, which sends
            // control to the catch block.
            owner.activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // openUrlFrom starts nothing if no browser can resolve the URL.
            owner.updateChecker.openUrlFrom(
                owner.activity,
                "https://play.google.com/store/apps/details?id=$storePackageToUpdate"
            )
            //redirect if device doesnt have Google play store
        }
    }
}
