/*
 * Posted to the card container so it runs after layout has happened: it rounds the card's corners,
 * gives it a solid rounded background, sets its width from its measured height and a screen ratio,
 * then adds the rendering view.
 */
package zenvedor.snowfalllivewallpaper.mywallpaper

import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.core.content.res.ResourcesCompat
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.customs.CardRelativeLayout

internal class CardSetupTask(
    private val layout: CardRelativeLayout,
    private val photo: MyPhoto,
    private val ratio: Float,
    private val view: View
) : Runnable {

    override fun run() {
        layout.setCornerRadius(photo.scaleByScreen(5f))
        val lay = layout.layoutParams
        // Width is height divided by ratio, so a 1000 px tall card with ratio 2.0 becomes 500 px
        // wide.
        lay.width = (layout.height.toFloat() / ratio).toInt()

        val shape = GradientDrawable()
        shape.setColor(ResourcesCompat.getColor(layout.resources, R.color.brightColor, null))
        shape.cornerRadius = photo.scaleByScreen(7f)

        layout.background = shape
        layout.addView(view)
        layout.requestLayout()
    }
}
