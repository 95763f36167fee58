// Stand-in for Groupie's group (not served here): anything the adapter or a section holds, a
// single item or a section of further groups, seen as a flat run of items.
package com.xwray.groupie

import com.xwray.groupie.kotlinandroidextensions.Item

abstract class Group {
    // Set by the section or adapter holding this group, so a change shows up in the list
    var onChanged: () -> Unit = {}

    abstract val itemCount: Int

    abstract fun getItem(position: Int): Item
}
