/*
 * Builds and shows the update prompt from a JSON config whose blockUI, optionalMessage and
 * storePackageToUpdate strings drive the dialog. The two buttons get UpdateLaterListener and
 * UpdateNowListener, and cancelling goes to CancelFinishListener. All three receive this object
 * and reach the activity, the alive check and UpdateChecker through its public fields. With
 * blockUI set, leaving the dialog without updating finishes the activity.
 */
package zenvedor.snowfalllivewallpaper.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.Window
import androidx.appcompat.widget.AppCompatTextView
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.customs.GenericView
import org.json.JSONObject

class ShowUpdateDialogAction(
    val updateChecker: UpdateChecker,
    val aliveCheck: ActivityAliveCheck,
    val config: JSONObject, val activity: Activity
) : () -> Unit {
    override fun invoke() {
        showUpdateDialog()

    }

    public fun showUpdateDialog() {
        if (aliveCheck.invoke()) {
            // Each getString throws JSONException if its key is missing, and blockUI is true only
            // for the exact string "true".
            val blockUI = config.getString("blockUI") == "true"
            val optionalMessage = config.getString("optionalMessage")
            val storePackageToUpdate = config.getString("storePackageToUpdate")
            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.dialog_update_app, null, false)
            val dialog = Dialog(activity, android.R.style.Theme_Dialog)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)//take away tittle bar
            dialog.setContentView(view)
            // Touches outside cannot dismiss the dialog, but a back press still cancels it and
            // triggers the cancel listener set below.
            dialog.setCanceledOnTouchOutside(false)
            dialog.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))//make the dialog's background view transparent
            dialog.show()
            // When the value is "none", the text from the layout is kept.
            if (optionalMessage != "none") { // should show message?
                val textUpdate: AppCompatTextView = view.findViewById(ViewIds.updateText)
                textUpdate.text = optionalMessage
            }
            val updateLater: GenericView = view.findViewById(ViewIds.updateLater) // update later close option
            updateLater.setListener(
                UpdateLaterListener(
                    this,
                    view,
                    dialog,
                    blockUI
                )
            )
            val updateNow: GenericView = view.findViewById(ViewIds.updateNow) //update now submit option
            updateNow.setListener(
                UpdateNowListener(
                    this,
                    view,
                    storePackageToUpdate
                )
            )
            // Only cancelling reaches this listener, because the later button's dismiss does not
            // fire onCancel, so that listener finishes the activity itself.
            dialog.setOnCancelListener(CancelFinishListener(this, blockUI))
        }
    }
}
