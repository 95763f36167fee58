/*
 * A grid row that spans every column, inflates R.layout.item_favorite_empty and binds no data.
 */
package zenvedor.snowfalllivewallpaper.items

import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item
import zenvedor.snowfalllivewallpaper.R

class EmptyFavoriteItem : Item() {
    override fun getLayout(): Int = R.layout.item_favorite_empty
    override fun getSpanSize(totalSpanSize: Int, position: Int): Int = totalSpanSize
    override fun bind(holder: GroupieViewHolder, position: Int) {}
}
