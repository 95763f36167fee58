// Stand-in for the list-grouping library's group (not served here): anything the adapter or a
// section holds, a single item or a section of further groups, seen as a flat run of items.
package e.c.a

abstract class Group {
    // Set by the section or adapter holding this group, so a change shows up in the list
    var onChanged: () -> Unit = {}

    abstract val itemCount: Int

    abstract fun getItem(position: Int): e.c.a.l.b
}
