/*
 * Shows a list of media buckets in a RecyclerView, each row with a cover image, a name and an item
 * count. The adapter only reads the list it was given, so that list's size is the row count.
 * Tapping a row passes that row's bucket to the callback from the constructor.
 */
package com.gallavio.android.fragments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.gallavio.manualbackup.MediaStoreBucket
import com.gallavio.zefiro.R
import callbacks.Callback

class ManualBackupBucketAdapter(
    private val context: Context,
    private val buckets: List<MediaStoreBucket>,
    val onBucketSelectedListener: Callback<MediaStoreBucket>
) : RecyclerView.Adapter<ManualBackupBucketAdapter.BucketViewHolder>() {

    class BucketViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each getter runs findViewById again on every call, because the holder keeps no
         * references to its views.
         */
        fun getNameView(): TextView = itemView.findViewById<TextView>(R.id.manual_backup_bucket_name)
        fun getCountView(): TextView = itemView.findViewById<TextView>(R.id.manual_backup_bucket_count)
        fun getImageView(): ImageView = itemView.findViewById<ImageView>(R.id.manual_backup_bucket_image)
    }

    override fun onBindViewHolder(holder: BucketViewHolder, position: Int) {
        val bucket: MediaStoreBucket = buckets[position]
        // Glide loads the cover into a recycled image view and shows the placeholder until the
        // load finishes, so a reused row does not keep showing the previous bucket's image.
        Glide
            .with(context)
            .load(bucket.coverUri)
            .placeholder(R.drawable.common_thumbborder)
            .into(holder.getImageView())
        holder.getNameView().text = bucket.name
        holder.getCountView().text = bucket.count.toString()
        // The listener is set again on every bind, so a recycled row reports the bucket it shows
        // now rather than the one it was first bound to.
        holder.itemView.setOnClickListener {
            onBucketSelectedListener.accept(bucket)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BucketViewHolder {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        val view: View = LayoutInflater.from(context).inflate(R.layout.vw_manual_backup_bucket, parent, false)
        return BucketViewHolder(view)
    }

    override fun getItemCount(): Int = buckets.size
}
