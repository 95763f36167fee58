// Stand-in for Groupie's section (not served here): an ordered list of groups (items or further
// sections) whose items follow each other in the list.
package com.xwray.groupie

import com.xwray.groupie.kotlinandroidextensions.Item

class Section() : Group() {
    internal val children = ArrayList<Group>()

    constructor(groups: Collection<Group>) : this() {
        groups.forEach { attach(it) }
    }

    private fun attach(group: Group) {
        group.onChanged = { onChanged() }
        children.add(group)
    }

    /**
     * Changes only call onChanged, where Groupie's Section reports the exact inserted or removed
     * ranges.
     */
    fun add(group: Group) {
        attach(group)
        onChanged()
    }

    fun clear() {
        children.clear()
        onChanged()
    }

    override val itemCount: Int
        get() = children.sumOf { it.itemCount }

    override fun getItem(position: Int): Item {
        var rest = position
        for (child in children) {
            if (rest < child.itemCount) return child.getItem(rest)
            rest -= child.itemCount
        }
        throw IndexOutOfBoundsException("$position")
    }
}
