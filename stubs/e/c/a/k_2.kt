// Stand-in for the list-grouping library's section (not served here): an ordered list of groups
// (items or further sections) whose items follow each other in the list.
package e.c.a

class k_2() : Group() {
    internal val children = ArrayList<Group>()

    constructor(groups: Collection<Group>) : this() {
        groups.forEach { attach(it) }
    }

    private fun attach(group: Group) {
        group.onChanged = { onChanged() }
        children.add(group)
    }

    // add
    fun f(group: Group) {
        attach(group)
        onChanged()
    }

    // clear
    fun p() {
        children.clear()
        onChanged()
    }

    // item count
    fun e(): Int = itemCount

    override val itemCount: Int
        get() = children.sumOf { it.itemCount }

    override fun getItem(position: Int): e.c.a.l.b {
        var rest = position
        for (child in children) {
            if (rest < child.itemCount) return child.getItem(rest)
            rest -= child.itemCount
        }
        throw IndexOutOfBoundsException("$position")
    }
}
