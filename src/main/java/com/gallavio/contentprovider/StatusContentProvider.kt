/*
 * Serves a read-only status row to other apps through a content provider. Every query returns a
 * one-row cursor, whatever the uri, projection, selection or sort order. The row holds a login
 * flag and a sync date, both read from the Controller singleton on each call. Insert, update and
 * delete change nothing and report 0 or null.
 */
package com.gallavio.contentprovider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller
import app.sync.anchor.AnchorState
import contract.StatusColumns

class StatusContentProvider : ContentProvider() {

    /**
     * Reports the endId anchor of the first enabled and working source, or 0 when there is none.
     * The cast throws if that source's anchor is not an AnchorState.
     */
    fun getSyncDate() = Controller.getInstance()
        .refreshablePluginManager.enabledSourceList
        .map { (it.syncSource.syncAnchor as AnchorState) }
        .map { it.endId }.firstOrNull() ?: 0L

    /**
     * 1 means no credential check is pending, and 0 means one is.
     */
    fun getLoggedFlag() = if (Controller.getInstance().configuration.isCredCheckPending) 0L else 1L

    override fun onCreate(): Boolean {
        // If the provider has no context yet, the safe call passes null to preInit.
        AppInitializer.preInit(context?.applicationContext)
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        // The columns come from StatusColumns, and the row is filled by column name, so the names
        // added below must match those columns.
        val cursor = MatrixCursor(StatusColumns.Status.columns())

        cursor.newRow().apply {
            add("is_logged", getLoggedFlag())
            add("sync_date", getSyncDate())
        }

        return cursor
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }
}
