package app.maintenance

import app.sync.refresh.RefreshablePlugin
import com.gallavio.client.storage.Table

object MetadataCleaner {

    /**
     * Handles the metadata table first, then the excluded metadata table.
     */
    fun clearTables(plugin: RefreshablePlugin) {
        clearAllTables(plugin)
    }

    /**
     * Opens the table and deletes the rows whose media_type column meets the condition against
     * "NULL".
     */
    private fun clearMediaType(table: Table) {
        table.open()
        try {
        // Create the filter criteria
        val criteria = table.newCriteria()
        // Add the filter based on the media type
        criteria.addCondition(
            table.getColumnIndex("media_type"),
            false,
            8,
            "NULL"
        )

        table.deleteMatching(criteria)
        } finally {
            table.close()
        }
    }

    private fun clearAllTables(plugin: RefreshablePlugin) {

        // Clean the metadata table
        val activeTable = plugin.metadataTable
        clearMediaType(activeTable)
        // Clean the excluded metadata table
        val downloadedTable = plugin.table
        clearMediaType(downloadedTable)
    }
}
