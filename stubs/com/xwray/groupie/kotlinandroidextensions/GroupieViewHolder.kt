// Stand-in for Groupie's view holder (not served here).
package com.xwray.groupie.kotlinandroidextensions

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * No containerView here, unlike Groupie's LayoutContainer holder.
 */
class GroupieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
