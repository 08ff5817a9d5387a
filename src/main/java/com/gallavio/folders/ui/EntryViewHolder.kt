/*
 * Common row holder type that exposes the row view for binding.
 */
package com.gallavio.folders.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class EntryViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
}
