/*
 * Holds a folder row's image, label and action menu views, looked up by id once when the holder is
 * created.
 */
package com.gallavio.folders.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import com.gallavio.zefiro.R

class FolderViewHolder(view: View) : EntryViewHolder(view) {
    val image: ImageView = view.findViewById(R.id.folder_basic_image)
    val text: TextView = view.findViewById(R.id.folder_basic_text)
    val menu: ActionMenuView = view.findViewById(R.id.folder_basic_menu)
}
