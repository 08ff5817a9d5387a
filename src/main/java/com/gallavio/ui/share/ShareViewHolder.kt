/*
 * Looks up the share card's child views once, when the holder is created, so each bind can set
 * text, images, visibility and click listeners on them without searching the layout again.
 */
package com.gallavio.ui.share

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallavio.zefiro.R

class ShareViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * The card's root view, which takes the listener that runs the entry's onClick.
     */
    val rootView: View = view
    val entryImage: ImageView = view.findViewById(R.id.share_entry_image)
    val title: TextView = view.findViewById(R.id.share_entry_title)
    val description: TextView = view.findViewById(R.id.share_entry_description)
    val actionButton: TextView = view.findViewById(R.id.share_entry_button)
    val moreInfoIcon: ImageView  = view.findViewById(R.id.moreinfoicon)
    /**
     * Hidden together with the action button when the entry's isVisible returns true.
     */
    val moreInfoLayout: RelativeLayout  = view.findViewById(R.id.moreindodescription)
    val moreInfoButton: TextView  = view.findViewById(R.id.moreinfo)
}
