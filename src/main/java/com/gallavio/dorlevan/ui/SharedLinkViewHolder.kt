/*
 * Looks up the row's child views once per inflated row, so binding does not repeat findViewById.
 * rootView is the whole row and takes the click listener.
 */
package com.gallavio.dorlevan.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import androidx.recyclerview.widget.RecyclerView
import com.gallavio.zefiro.R

class SharedLinkViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val rootView = view
    val dateRangeText: TextView = view.findViewById(R.id.link_date_range_text)
    val itemsCountText: TextView = view.findViewById(R.id.link_items_count_text)
    val image: ImageView = view.findViewById(R.id.link_image)
    val itemMenu: ActionMenuView = view.findViewById(R.id.link_item_menu)

}
