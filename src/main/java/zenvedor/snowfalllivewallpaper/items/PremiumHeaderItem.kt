/*
 * A full-width grid header that gives its LineTextView a fixed height and the label Premium when
 * bound.
 */
package zenvedor.snowfalllivewallpaper.items

import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.ViewIds

internal class PremiumHeaderItem(private val height: Int) : Item() {
    override fun bind(vh: GroupieViewHolder, position: Int) {
        vh.itemView.findViewById<LineTextView>(ViewIds.headerLine).apply {
            // Both values are set before the view draws, so LineTextView measures them on its
            // first layout.
            layoutParams.height = this@PremiumHeaderItem.height
            text = "Premium"
        }
    }

    override fun getLayout(): Int = R.layout.item_header_premium
    override fun getSpanSize(totalSpanSize: Int, position: Int): Int = totalSpanSize
}
