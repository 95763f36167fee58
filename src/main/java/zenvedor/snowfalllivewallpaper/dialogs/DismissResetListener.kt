/*
 * When the dialog is dismissed, clears both the stored snow-options-changed flag and the shared
 * BooleanRef, so the caller's captured variable matches the store afterward.
 */
package zenvedor.snowfalllivewallpaper.dialogs

import android.content.DialogInterface
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import kotlin.jvm.internal.Ref

class DismissResetListener(
    private val snowOptionsChanged: Ref.BooleanRef
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        PrefsStore.isSnowOptionsChanged = false//reset to false
        snowOptionsChanged.element = false
    }
}
