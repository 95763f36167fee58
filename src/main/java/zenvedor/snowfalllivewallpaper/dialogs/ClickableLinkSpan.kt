/*
 * A span that runs the given action when tapped; it keeps the default link styling from
 * super.updateDrawState, then replaces the text color with a fixed value.
 */
package zenvedor.snowfalllivewallpaper.dialogs

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class ClickableLinkSpan(
    private val action: () -> Unit
) : ClickableSpan() {

    override fun onClick(widget: View) {
        action()
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = Color.parseColor("#474cae")
    }
}
