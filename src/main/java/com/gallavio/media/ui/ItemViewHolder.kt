/*
 * Holds one list row's name and image views so a RecyclerView adapter can rebind them without
 * looking them up again.
 */
package com.gallavio.media.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.gallavio.zefiro.R

class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val rootView = view
    /**
     * If the layout lacks either id, construction throws.
     */
    val itemNameView: TextView = view.findViewById(R.id.item_name)
    val itemImageView: ImageView = view.findViewById(R.id.item_image)
}
