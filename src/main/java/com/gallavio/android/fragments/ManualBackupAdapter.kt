/*
 * Shows media items as thumbnails in a RecyclerView, marks each item that is also in the selected
 * list with an overlay, and shows a formatted duration for items that have one. getItemViewType
 * chooses a holder type based on whether the item's duration is null, onCreateViewHolder builds
 * the matching holder, and onBindViewHolder fills it. Taps and long taps both pass the row's item
 * to the callback. The adapter never changes the selection itself: only updateItems replaces both
 * lists and rebinds every row.
 */
package com.gallavio.android.fragments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import callbacks.Callback
import com.bumptech.glide.Glide
import com.gallavio.manualbackup.MediaStoreItem
import com.gallavio.util.StringUtils
import com.gallavio.zefiro.R

internal class ManualBackupAdapter(
    private val context: Context,
    private var items: List<MediaStoreItem>,
    private var selected: List<MediaStoreItem>,
    val onBucketSelectedListener: Callback<MediaStoreItem>,
) : RecyclerView.Adapter<ManualBackupAdapter.MediaItemViewHolder>() {

    /**
     * Base holder that looks up the thumbnail and the selection overlay with findViewById on each
     * call rather than caching them.
     */
    abstract class MediaItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun getImage(): ImageView {
            return itemView.findViewById(R.id.manual_backup_item_image)
        }

        fun getSelectedOverlay() = itemView.findViewById<View>(R.id.manual_backup_item_selectedOverlay)
    }

    private class PlainViewHolder(itemView: View) : MediaItemViewHolder(itemView)

    /**
     * Used only for items with a non-null duration, so the duration views are only touched through
     * holders of this type.
     */
    private class DurationViewHolder(itemView: View) : MediaItemViewHolder(itemView) {
        fun getDurationContainer() = itemView.findViewById<View>(R.id.manual_backup_item_duration_container)
        fun getDurationText() = itemView.findViewById<TextView>(R.id.manual_backup_item_duration)
    }

    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder.
     */
    companion object {
        private const val TYPE_PLAIN = 1
        private const val TYPE_DURATION = 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaItemViewHolder {
        // Both branches inflate the same layout; the view type only chooses the wrapping holder
        // class, and that class decides whether onBindViewHolder fills in the duration views.
        return if (viewType == TYPE_DURATION) {
            val itemView = LayoutInflater.from(context).inflate(R.layout.vw_manual_backup_item, parent, false)
            DurationViewHolder(itemView)
        } else {
            val itemView = LayoutInflater.from(context).inflate(R.layout.vw_manual_backup_item, parent, false)
            PlainViewHolder(itemView)
        }
    }

    override fun onBindViewHolder(holder: MediaItemViewHolder, position: Int) {
        val currentItem = items[position]
        Glide.with(context)
            .load(currentItem.uri)
            .placeholder(R.drawable.common_thumbborder)
            .into(holder.getImage())

        // The overlay is set both ways because holders are recycled; without the GONE branch, a
        // recycled row could keep the overlay of a previously selected item.
        if (selected.contains(currentItem)) {
            holder.getSelectedOverlay().visibility = View.VISIBLE
        } else {
            holder.getSelectedOverlay().visibility = View.GONE
        }

        holder.itemView.setOnClickListener {
            onBucketSelectedListener.accept(currentItem)
        }
        // Returning true consumes the long press, so the click listener does not also fire for the
        // same gesture.
        holder.itemView.setOnLongClickListener {
            onBucketSelectedListener.accept(currentItem)
            true
        }

        val itemDuration = currentItem.duration
        if (itemDuration != null) {
            val duration = itemDuration.toLong()

            // The type check is needed because the holder is typed as the base class;
            // getItemViewType gives TYPE_DURATION to every item with a non-null duration, so those
            // items get a DurationViewHolder here.
            if (holder is DurationViewHolder) {
                holder.getDurationContainer().visibility = View.VISIBLE
                holder.getDurationText().text = StringUtils.formatDuration(duration)
            }
        }
    }

    /**
     * Replaces the current dataset and refreshes the view.
     *
     * @param items: new items to replace current dataset
     */
    fun updateItems(items: List<MediaStoreItem>, selected: List<MediaStoreItem>) {
        this.items = items
        this.selected = selected
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * For example, an item whose duration is 5000 maps to TYPE_DURATION, and an item with a null
     * duration falls through the elvis to TYPE_PLAIN.
     */
    override fun getItemViewType(position: Int): Int {
        val currentItem = items[position]
        return currentItem.duration?.toLong()?.let {
            TYPE_DURATION
        } ?: TYPE_PLAIN
    }
}
