// Stand-in for the list-grouping library's adapter (not served here): a RecyclerView adapter
// showing the items of its groups in order, each with its own layout and span size.
package e.c.a

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class c_2<T> : RecyclerView.Adapter<e.c.a.l.a>() {
    private val groups = ArrayList<Group>()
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
    fun z(group: Group) {
        group.onChanged = { notifyDataSetChanged() }
        groups.add(group)
        notifyDataSetChanged()
    }

    // clear
    fun A() {
        groups.clear()
        notifyDataSetChanged()
    }

    // adapter position of a group's first item, -1 when it is not here
    fun B(group: Group): Int {
        val index = groups.indexOf(group)
        if (index < 0) return -1
        return groups.subList(0, index).sumOf { it.itemCount }
    }

    private fun getItem(position: Int): e.c.a.l.b {
        var rest = position
        for (group in groups) {
            if (rest < group.itemCount) return group.getItem(rest)
            rest -= group.itemCount
        }
        throw IndexOutOfBoundsException("$position")
    }

    override fun getItemCount(): Int = groups.sumOf { it.itemCount }

    // the item's layout serves as its view type
    override fun getItemViewType(position: Int): Int = getItem(position).i()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): e.c.a.l.a =
        e.c.a.l.a(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: e.c.a.l.a, position: Int) {
        getItem(position).a(holder, position)
    }
}
