/*
 * Reads the name and size of every row in the gallery plugin's active table and turns each pair
 * into a CloudItem. It uses the same name-plus-size key as local items, so the two can match
 * during filtering.
 */
package com.gallavio.manualbackup.gallery

import android.database.Cursor
import app.sync.refresh.RefreshablePlugin
import com.gallavio.client.storage.Table
import com.gallavio.manualbackup.CloudItem
import com.gallavio.manualbackup.CloudItemsProvider
import com.gallavio.manualbackup.ItemHash
import java.util.HashSet

class TableCloudItemsProvider(
    private val gallery: RefreshablePlugin,
) : CloudItemsProvider {
    override fun get(): HashSet<CloudItem> {
        // When there is no active table, the result is an empty set. Every local item then counts
        // as not yet in the cloud.
        val table: Table = gallery.activeTable ?: return HashSet()
        table.open()

        // The order of this array fixes the cursor indices read below: 0 for name and 1 for size.
        val projectionColumns = arrayOf("name", "size")

        // If the result is not a Cursor, the safe cast yields null and the method returns an empty
        // set.
        val cursor =
            table.queryCursor(
                projectionColumns,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                false,
            ) as? Cursor ?: return HashSet()
        cursor.use {
            val items = HashSet<CloudItem>()
            if (cursor.moveToFirst()) {
                do {
                    val name = cursor.getString(0)
                    val size = cursor.getLong(1)
                    // Rows with the same name and size collapse into a single entry in the set.
                    items.add(CloudItem(ItemHash.create(name, size)))
                } while (cursor.moveToNext())
            }
            return items
        }
    }
}
