/*
 * Runs a content resolver query described by a QueryInfo and returns the resulting Cursor, or null
 * on failure. On API 26 and above, limit, sort and selection travel in a query-argument Bundle. On
 * older versions, the selection goes in as a plain string, and sort and limit are packed into the
 * sortOrder argument. The selection is held as a supplier, so its string is produced only when the
 * query is built. Any throwable raised while querying is logged and turned into a null result.
 */
package com.gallavio.contentprovider

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.annotation.Keep
import com.gallavio.util.Log

@Keep
open class ContentProviderQuery(private val context: Context) {

    @Keep
    enum class SortDirection {
        ASCENDING, DESCENDING
    }

    data class QueryInfo(
        val uri: Uri,
        val projection: List<String>? = null,
        val selectionSupplier: (() -> String)? = null,
        val sortColumn: String? = null,
        val sortDirection: SortDirection? = null,
        val limit: Int? = null,
    ) {

        // Query arguments used by the Bundle based query (API 26+)
        fun toBundle(): Bundle {
            val bundle = Bundle()
            limit?.let { bundle.putInt(ContentResolver.QUERY_ARG_LIMIT, it) }

            if (sortColumn != null) {
                bundle.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(sortColumn))
            }
            sortDirection?.let {
                bundle.putInt(
                    ContentResolver.QUERY_ARG_SORT_DIRECTION,
                    if (it == SortDirection.ASCENDING) {
                        ContentResolver.QUERY_SORT_DIRECTION_ASCENDING
                    } else {
                        ContentResolver.QUERY_SORT_DIRECTION_DESCENDING
                    }
                )
            }
            // The supplier runs here, each time toBundle is called, so the selection string
            // reflects its state at query time.
            selectionSupplier?.let {
                bundle.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, it())
            }
            return bundle
        }

        // Sort order string, with the limit appended, for the pre-API 26 query
        fun buildSortAndLimitClause(): String = buildString {
            if (sortColumn != null) {
                append(sortColumn)
            }
            // A direction without a column is dropped, since it would otherwise produce a bare "
            // ASC" or " DESC".
            sortDirection?.takeIf { sortColumn != null }?.let {
                append(
                    when (it) {
                        SortDirection.ASCENDING -> " ASC"
                        SortDirection.DESCENDING -> " DESC"
                    }
                )
            }
            limit?.let {
                // With a limit but no column, "NULL" stands as the sort expression, so that limit
                // 5 yields "NULL LIMIT 5" instead of a clause starting with " LIMIT".
                if (sortColumn == null) append("NULL")
                append(" LIMIT ")
                append(it)
            }
        }
    }

    fun query(queryInfo: QueryInfo): Cursor? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // selectionArgs are not used on either path; the selection string is passed as it
                // stands.
                context.contentResolver.query(
                    queryInfo.uri,
                    queryInfo.projection?.toTypedArray(),
                    queryInfo.toBundle(),
                    null
                )
            } else {
                context.contentResolver.query(
                    queryInfo.uri,
                    queryInfo.projection?.toTypedArray(),
                    queryInfo.selectionSupplier?.invoke(),
                    null,
                    queryInfo.buildSortAndLimitClause()
                )
            }
        } catch (t: Throwable) {
            Log.error(TAG, { "Failed to query content provider" }, t)
            null
        }
    }

    private companion object {
        const val TAG = "ContentProviderQuery"
    }
}
