package zenvedor.snowfalllivewallpaper.items

import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.ViewIds

/**
 * Sets the header line's pixel height and label on every bind.
 */
internal class PremiumHeaderItem(private val height: Int) : e.c.a.l.b() {
    override fun a(vh: e.c.a.l.a, position: Int) {
        vh.S(ViewIds.headerLine).let { it as LineTextView }.apply {
            layoutParams.height = this@PremiumHeaderItem.height
            // LineTextView measures text only when its width changes, so this must be set before
            // its first draw.
            text = "Premium"
        }
    }

    override fun i(): Int = R.layout.item_header_premium
    override fun j(position: Int, line: Int): Int = position
}
