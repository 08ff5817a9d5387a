/*
 * Lists the local images and videos that are not yet backed up and groups them into buckets. Each
 * GallerySource queries one MediaStore collection through ContentProviderQuery and maps its cursor
 * rows to MediaStoreItem. orderedItems merges both sources, drops items whose hash matches a cloud
 * entry, and sorts the rest. allBuckets and itemsIn both derive from orderedItems, so every query
 * runs once, on first access. Later calls return those cached results even if device media changes
 * afterwards.
 */
package com.gallavio.manualbackup.gallery

import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.MediaStore.Images
import android.provider.MediaStore.Video
import com.gallavio.contentprovider.ContentProviderQuery
import com.gallavio.manualbackup.CloudItemsProvider
import com.gallavio.manualbackup.HashedItem
import com.gallavio.manualbackup.ItemHash
import com.gallavio.manualbackup.MediaStoreBucket
import com.gallavio.manualbackup.MediaStoreItem
import com.gallavio.manualbackup.MediaStoreRepository

class GalleryMediaStoreProvider(
    private val contentProviderQuery: ContentProviderQuery,
    private val cloudItemsProvider: CloudItemsProvider,
) : MediaStoreRepository {
    /**
     * There is one source per MediaStore collection, and each adds its rows to orderedItems.
     */
    private val sources: Set<GallerySource> = setOf(ImagesSource(), VideoSource())

    // Local items not yet in the cloud, newest first
    private val orderedItems: List<MediaStoreItem> by lazy {
        // contains relies on hash equality, so a local file whose name and size match a cloud
        // entry is removed. The comparator passes o2 before o1, which sorts dates in descending
        // order.
        sources
            .flatMap { queryItems(it) }
            .filter { !cloudItems.contains(it) }
            .sortedWith { o1, o2 -> compareValues(o2.date, o1.date) }
    }
    /**
     * Fetched the first time orderedItems is built. An empty set means no local item is filtered
     * out.
     */
    private val cloudItems: Set<HashedItem> by lazy {
        cloudItemsProvider.get()
    }

    /**
     * Each item becomes a one-item bucket with its own URI as the cover, and a null name becomes
     * "". groupBy keeps encounter order, and items are newest first. So the first entry of each
     * group, which supplies the cover, is that bucket's newest item, and buckets are ordered by
     * their newest item. For example, three items with bucket id 7 give one bucket with count 3.
     */
    private val allBuckets: List<MediaStoreBucket> by lazy {
        orderedItems
            .map {
                MediaStoreBucket(
                    it.bucketId,
                    it.bucketName ?: "",
                    coverUri = Uri.withAppendedPath(it.baseUri, it.id.toString()),
                )
            }
            .groupBy { it.id }
            .values
            .map { it.first().copy(count = it.size) }
    }

    /**
     * Returns the cached list. A folder whose items are all in the cloud never appears.
     */
    override fun getBuckets(): List<MediaStoreBucket> = allBuckets

    /**
     * Matches on bucket id alone and keeps the newest-first order. A bucket with no pending items
     * gives an empty list.
     */
    override fun itemsIn(bucket: MediaStoreBucket): List<MediaStoreItem> {
        return orderedItems.filter { it.bucketId == bucket.id }
    }

    /**
     * A null cursor yields an empty set. Because results are collected in a set, rows from one
     * source with the same name and size collapse into a single item, even when they sit in
     * different folders.
     */
    private fun queryItems(source: GallerySource): Set<MediaStoreItem> {
        val queryInfo =
            ContentProviderQuery.QueryInfo(
                source.uri,
                source.columns(),
            )
        val cursor =
            contentProviderQuery.query(queryInfo) ?: return HashSet()
        // use closes the cursor on return and also when mapping a row throws.
        cursor.use {
            val items = HashSet<MediaStoreItem>()
            // moveToFirst returns false for an empty result, so no row is read.
            if (cursor.moveToFirst()) {
                do {
                    items.add(source.toItem(cursor))
                } while (cursor.moveToNext())
            }
            return items
        }
    }

    private class ImagesSource : GallerySource(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) {
        override fun columns() =
            listOf(
                Images.Media._ID,
                Images.Media.BUCKET_ID,
                Images.Media.BUCKET_DISPLAY_NAME,
                Images.Media.DISPLAY_NAME,
                Images.Media.SIZE,
                Images.Media.DATE_MODIFIED,
                Images.Media.DATA,
            )

        /**
         * Columns are read by position, so the indices must follow the order in columns(): 0 id, 1
         * bucket id, 2 bucket name, 3 display name, 4 size, 5 date modified, 6 data path.
         */
        override fun toItem(cursor: Cursor): MediaStoreItem {
            return MediaStoreItem(
                uri,
                cursor.getLong(0),
                cursor.getLong(5),
                bucketId = cursor.getLong(1),
                bucketName = cursor.getString(2),
                hash = ItemHash.create(cursor.getString(3), cursor.getLong(4)),
                path = cursor.getString(6),
            )
        }
    }

    private class VideoSource : GallerySource(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) {
        override fun columns() =
            listOf(
                Video.Media._ID,
                Video.Media.BUCKET_ID,
                Video.Media.BUCKET_DISPLAY_NAME,
                Video.Media.DISPLAY_NAME,
                Video.Media.SIZE,
                Video.Media.DATE_MODIFIED,
                Video.Media.DATA,
                Video.Media.DURATION,
            )

        /**
         * Same layout as images, plus index 7 for the duration.
         */
        override fun toItem(cursor: Cursor): MediaStoreItem {
            return MediaStoreItem(
                uri,
                cursor.getLong(0),
                cursor.getLong(5),
                bucketId = cursor.getLong(1),
                bucketName = cursor.getString(2),
                hash = ItemHash.create(cursor.getString(3), cursor.getLong(4)),
                path = cursor.getString(6),
                duration = cursor.getLong(7),
            )
        }
    }

    /**
     * uri serves both as the query target and as the base for each item's content URI.
     */
    private abstract class GallerySource(val uri: Uri) {
        abstract fun columns(): List<String>

        abstract fun toItem(cursor: Cursor): MediaStoreItem
    }
}
