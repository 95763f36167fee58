// Stand-in for the list-grouping library's view holder (not served here).
package e.c.a.l

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class a(itemView: View) : RecyclerView.ViewHolder(itemView) {
    // finds a view of the item by id
    fun S(id: Int): View = itemView.findViewById(id)
}
