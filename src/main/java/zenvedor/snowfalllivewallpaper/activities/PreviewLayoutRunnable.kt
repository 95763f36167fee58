/*
 * Finishes laying out the preview card: it sets the card's width from its height and the display
 * aspect, rounds its corners, sets a coloured rounded background and adds the child view. If the
 * preview has already been closed, it finishes the preview instead. The width uses the card's
 * current height, so the card must already be measured when this runs.
 */
package zenvedor.snowfalllivewallpaper.activities

import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.core.content.res.ResourcesCompat
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.customs.CardRelativeLayout

class PreviewLayoutRunnable(
    private val card: CardRelativeLayout,
    private val preview: ShowPreview,
    private val displayAspect: Float,
    private val child: View
) : Runnable {
    override fun run() {
        if (!preview.isPreviewClosed()) {
            preview.isPreviewClosed()
            card.setCornerRadius(preview.cornerRadius(5f))
            // For example, height 500 and displayAspect 2 give a width of 275.
            card.layoutParams.width = (card.height * 1.1f / displayAspect).toInt()

            val shape = GradientDrawable()
            shape.setColor(ResourcesCompat.getColor(card.resources, R.color.brightColor, null))
            shape.cornerRadius = preview.cornerRadius(7f)

            // The background shape uses a larger radius (7) than the card corners (5), both
            // converted by cornerRadius.
            card.background = shape
            card.addView(child)
            card.requestLayout()
        } else {
            preview.finish()
        }
    }
}
