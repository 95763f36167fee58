// Stand-in for the list-grouping library's adapter (not served here): a RecyclerView adapter
// showing the items of its groups in order, each with its own layout and span size.
package e.c.a

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class c_2<T> : RecyclerView.Adapter<e.c.a.l.a>() {
    // The adapter's groups form one section, whose items it shows.
    private val root = k_2().also { it.onChanged = { notifyDataSetChanged() } }
    private var spanCount = 1

    private val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int = getItem(position).j(spanCount, position)
    }

    // set span count
    fun O(count: Int) {
        spanCount = count
    }

    // span count
    fun F(): Int = spanCount

    // span size lookup
    fun G(): GridLayoutManager.SpanSizeLookup = spanSizeLookup

    // add
    fun z(group: Group) = root.f(group)

    // clear
    fun A() = root.p()

    // adapter position of a group's first item, -1 when it is not here
    fun B(group: Group): Int {
        val index = root.children.indexOf(group)
        if (index < 0) return -1
        return root.children.subList(0, index).sumOf { it.itemCount }
    }

    private fun getItem(position: Int): e.c.a.l.b = root.getItem(position)

    override fun getItemCount(): Int = root.itemCount

    // the item's layout serves as its view type
    override fun getItemViewType(position: Int): Int = getItem(position).i()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): e.c.a.l.a =
        e.c.a.l.a(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: e.c.a.l.a, position: Int) {
        getItem(position).a(holder, position)
    }
}
