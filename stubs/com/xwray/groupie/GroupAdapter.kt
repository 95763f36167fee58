// Stand-in for Groupie's adapter (not served here): a RecyclerView adapter showing the items of
// its groups in order, each with its own layout and span size.
package com.xwray.groupie

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item

class GroupAdapter<VH : GroupieViewHolder> : RecyclerView.Adapter<GroupieViewHolder>() {
    // The adapter's groups form one section, whose items it shows.
    private val root = Section().also { it.onChanged = { notifyDataSetChanged() } }

    var spanCount = 1

    val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int = getItem(position).getSpanSize(spanCount, position)
    }

    fun add(group: Group) = root.add(group)

    fun clear() = root.clear()

    // adapter position of a group's first item, -1 when it is not here
    fun getAdapterPosition(group: Group): Int {
        val index = root.children.indexOf(group)
        if (index < 0) return -1
        return root.children.subList(0, index).sumOf { it.itemCount }
    }

    private fun getItem(position: Int): Item = root.getItem(position)

    override fun getItemCount(): Int = root.itemCount

    // the item's layout serves as its view type
    override fun getItemViewType(position: Int): Int = getItem(position).getLayout()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupieViewHolder =
        GroupieViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: GroupieViewHolder, position: Int) {
        getItem(position).bind(holder, position)
    }
}
