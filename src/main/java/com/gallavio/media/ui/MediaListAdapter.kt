/*
 * Binds a list of Item objects to rows inflated from media_item_view. Each row shows the item's
 * name, passes the item and its image view to ItemImageHelper, and reports taps through the click
 * callback. The whole list is replaced through updateItems.
 */
package com.gallavio.media.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.gallavio.media.model.Item
import com.gallavio.zefiro.R
import views.ItemImageHelper

class MediaListAdapter(
        private val context: Context,
        items: List<Item>,
        private val itemClickHandler: (Item) -> Unit,
        private val itemImageHelper: ItemImageHelper
) : RecyclerView.Adapter<ItemViewHolder>() {

    /**
     * Readable from outside so the fragment can compare it with a new state's list before
     * updating. Only updateItems replaces it.
     */
    var items: List<Item> = items
        private set

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.media_item_view, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = items[position]

        holder.itemNameView.text = item.name

        // The listener is set again on every bind, so a recycled row reports the item it shows
        // now, not the one it first held.
        holder.rootView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                itemClickHandler.invoke(item)
            }
        })

        itemImageHelper.bind(item, holder.itemImageView)
    }

    fun updateItems(items: List<Item>) {
        this.items = items
        // Redraws every row, because no finer change information is computed.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
