// Stand-in for Groupie's item (not served here): one list entry with its layout, its span size and
// its binding.
package com.xwray.groupie.kotlinandroidextensions

import com.xwray.groupie.Group

/**
 * Unlike Groupie's Item, getSpanSize has no spanCount default.
 */
abstract class Item : Group() {
    abstract fun getLayout(): Int

    // given the adapter's span count and the item's position
    abstract fun getSpanSize(spanCount: Int, position: Int): Int

    abstract fun bind(viewHolder: GroupieViewHolder, position: Int)

    override val itemCount: Int
        get() = 1

    override fun getItem(position: Int): Item = this
}
