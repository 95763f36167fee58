/*
 * When the update dialog is cancelled, for example by a back press, finishes the owner's activity
 * if it is still alive and blockUI is set.
 */
package zenvedor.snowfalllivewallpaper.dialogs

import android.content.DialogInterface

class CancelFinishListener(
    private val owner: ShowUpdateDialogAction,
    private val blockUI: Boolean
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        if (owner.aliveCheck.invoke() && blockUI)//if ui is blocked then exit app
            owner.activity.finish()
    }
}
