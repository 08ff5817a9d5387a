/*
 * Narrows media queries to a set of buckets, matched either by numeric bucket id or by bucket
 * display name. Each method turns its list into an IN (...) selection supplier and hands it, with
 * the other options, to the base query. A null list adds no selection at all, so every row is
 * eligible.
 */
package com.gallavio.contentprovider.media

import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.net.Uri
import com.gallavio.contentprovider.ContentProviderQuery
import com.gallavio.util.StringUtils

class MediaContentProviderQuery(context: Context) : ContentProviderQuery(context) {

    fun queryByBucketIds(
        uri: Uri,
        projection: Array<String>?,
        sortColumn: String?,
        sortDirection: SortDirection?,
        limit: Int?,
        bucketIds: List<Int>?
    ): Cursor? = query(
        QueryInfo(
            uri,
            projection?.toList(),
            bucketIds?.let { composeSelectionForBucketIds(it) },
            sortColumn,
            sortDirection,
            limit
        )
    )

    /**
     * For example, [3, 7] builds "bucket_id IN (3,7)". The ids are integers, so they are joined
     * without quoting.
     */
    private fun composeSelectionForBucketIds(bucketIds: List<Int>): () -> String = {
        buildString {
            append("bucket_id").append(" IN (")
            append(StringUtils.join(bucketIds.map { it.toString() }, ","))
            append(')')
        }
    }

    fun queryByBucketNames(
        uri: Uri,
        projection: Array<String>?,
        sortColumn: String?,
        sortDirection: SortDirection?,
        limit: Int?,
        bucketNames: List<String>?
    ): Cursor? = query(
        QueryInfo(
            uri,
            projection?.toList(),
            bucketNames?.let { composeSelectionForBucketNames(it) },
            sortColumn,
            sortDirection,
            limit
        )
    )

    private fun composeSelectionForBucketNames(bucketNames: List<String>): () -> String = {
        buildString {
            append("bucket_display_name").append(" IN (")
            // Each name is wrapped in single quotes, with inner quotes doubled. For example,
            // ["Camera", "Bob's"] yields "bucket_display_name IN ('Camera','Bob''s')".
            append(StringUtils.join(bucketNames.map { DatabaseUtils.sqlEscapeString(it) }, ","))
            append(')')
        }
    }
}
