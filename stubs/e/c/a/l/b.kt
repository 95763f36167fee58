// Stand-in for the list-grouping library's item (not served here): one list entry with its
// layout, its span size and its binding.
package e.c.a.l

import e.c.a.Group

abstract class b : Group() {
    // layout
    abstract fun i(): Int

    // span size, given the adapter's span count and the item's position
    abstract fun j(spanCount: Int, position: Int): Int

    // bind
    abstract fun a(holder: a, position: Int)

    override val itemCount: Int
        get() = 1

    override fun getItem(position: Int): b = this
}
