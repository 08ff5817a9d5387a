/*
 * Holds the thumbnail, title and action menu views of one file row. Each view is looked up once by
 * id from the inflated row, so later binds reuse it.
 */
package com.gallavio.folders.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import com.gallavio.zefiro.R

class FileViewHolder(view: View) : EntryViewHolder(view) {

    val thumbnail: ImageView = view.findViewById(R.id.file_basic_image)

    val titleText: TextView = view.findViewById(R.id.file_basic_text)

    val menuView: ActionMenuView = view.findViewById(R.id.file_basic_menu)
}
