/*
 * Swaps the premium prompt in a dialog layout for a progress indicator: when invoked, it hides the
 * yes and no answer views and the premium text, and shows the circular bar. The view changes are
 * posted with runOnUiThread, so the action can be invoked from any thread, and on the UI thread it
 * runs at once. INVISIBLE keeps the space of the hidden views, so the layout does not shift.
 */
package zenvedor.snowfalllivewallpaper.dialogs

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.customs.CircularBar
import zenvedor.snowfalllivewallpaper.customs.GenericView

class HidePremiumAnswersAction(
    private val activity: Activity,
    private val layout: View
) : () -> Unit {
    override fun invoke() {
        hidePremiumAnswers()
    }

    private fun hidePremiumAnswers() {
        val hideUi = Runnable {
            //hide ui
            val yesAnswer: GenericView = layout.findViewById(ViewIds.yesPremiumAnswer)
            yesAnswer.visibility = View.INVISIBLE
            val noAnswer: GenericView = layout.findViewById(ViewIds.noPremiumAnswer)
            noAnswer.visibility = View.INVISIBLE
            val premiumText: AppCompatTextView = layout.findViewById(ViewIds.dialogPremiumText)
            premiumText.visibility = AppCompatTextView.INVISIBLE
            val circularBar: CircularBar = layout.findViewById(ViewIds.circularBarUnlock)
            circularBar.visibility = View.VISIBLE
        }
        activity.runOnUiThread(hideUi)
    }
}
