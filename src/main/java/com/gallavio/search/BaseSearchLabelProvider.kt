/*
 * Picks one random label of a fixed search type from the local labels table, to serve as a hint
 * word; subclasses only choose the type.
 */
package com.gallavio.search

import com.gallavio.client.source.Label
import com.gallavio.client.source.Labels
import com.gallavio.client.storage.RecordCursor
import com.gallavio.util.LogUtils

abstract class BaseSearchLabelProvider(private val labels: Labels, private val searchType: String) {

    companion object {
        private const val TAG_LOG = "SearchLabelProvider"
    }

    fun findRandomLabel(): Label? {
        // Matches labels of this type whose origin is omh, geolocalized or face, or labels with
        // origin tagged that are marked suggested; the six args below fill the placeholders in
        // order.
        val clause = "type=?" +
                " AND (origin IN (?, ?, ?)" +
                " OR (origin=? AND suggested=?))"

        val args = arrayOf(
            searchType,
            "omh",
            "geolocalized",
            "face",
            "tagged",
            "1"
        )

        var label: Label? = null
        var cursor: RecordCursor? = null
        try {
            labels.labelsTable.open()
            cursor =
                labels.labelsTable.queryRows(null, null, clause, args, null, null, null, "RANDOM()", "1", false)
            if (cursor != null && cursor.hasMoreElements()) {
                label = Labels.toLabel(cursor.nextElement())
            }
        } catch (e: Exception) {
            LogUtils.error(TAG_LOG, RandomLabelFailureMessage, e)
        } finally {
            cursor?.close()
        }
        return label
    }
}
