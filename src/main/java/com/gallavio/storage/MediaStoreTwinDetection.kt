/*
 * Finds files in a MediaStore collection that match a record by display name and size. On first
 * use it queries the collection and caches each display name with its content uri and file path.
 * Later lookups read only that cache. A match counts only when the cached path exists and its
 * length equals the expected size.
 */
package com.gallavio.storage

import android.content.ContentResolver
import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import com.gallavio.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File

internal open class MediaStoreTwinDetection(
    private val contentResolver: ContentResolver,
    private val mediaUri: Uri
) : TwinDetection {

    /**
     * Keyed by display name, so when several items share a name, the last row read wins.
     */
    private val twinMap: MutableMap<String, LocalItemInfo> = HashMap()
    /**
     * Stays false after a failed query, so the next findTwin tries again. Once it is true, the
     * collection is not queried again.
     */
    private var twinMapReady = false

    private fun buildTwinMap(): MutableMap<String, LocalItemInfo>? {
        return if (!twinMapReady) {
            Log.info("LocalTwinDetection") { "Initializing local twin detection for uri: $mediaUri" }
            try {
                // If the cursor is null, no entries are added, but the map is still marked ready
                // and stays empty.
                contentResolver.query(mediaUri, arrayOf(
                    MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.DATA
                ), null, null, null)?.use { cursor ->
                    Log.debug("LocalTwinDetection") { "Building twin detection map" }
                    if (cursor.moveToFirst()) {
                        do {
                            val name = cursor.getString(1)
                            // Builds the item's content uri by appending its _ID to the collection
                            // uri.
                            val uri = ContentUris.withAppendedId(mediaUri, cursor.getLong(0))
                            val path = cursor.getString(2)
                            twinMap[name] = LocalItemInfo(uri, path)
                        } while (cursor.moveToNext())
                    }
                    Log.debug("LocalTwinDetection") { "Twin detection map contains ${twinMap.size} items" }
                }
                twinMapReady = true
                twinMap
            } catch (e: Throwable) {
                // Any failure, even partway through the cursor, is logged and reported, and the
                // lookup then finds no twin. Entries already added stay in the map.
                Log.error("LocalTwinDetection", { "Failed to build twin detection map" }, e)
                FirebaseCrashlytics.getInstance().recordException(RuntimeException("Failed to build twin detection map", e))
                twinMapReady = false
                null
            }
        } else twinMap
    }

    override fun findTwin(name: String, size: Long, mediaType: String): LocalItemInfo? {
        return buildTwinMap()?.get(name)?.let {
            Log.debug("LocalTwinDetection") { "Twin detected" }
            // mediaType is not used. A cached entry is rejected when its file is missing or its
            // length differs from size.
            it.takeIf { File(it.path).run { exists() && length() == size } }
        }
    }

}
