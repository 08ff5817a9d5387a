/*
 * Hands the chosen items to LocalItemHandler as a manual import. On Android Q and later it passes
 * content URIs; on older versions it passes files built from each item's data path. The handler's
 * result is subscribed with an empty callback, so nothing here uses its outcome.
 */
package com.gallavio.manualbackup.gallery

import android.os.Build
import com.gallavio.manualbackup.ItemProcessor
import com.gallavio.manualbackup.MediaStoreItem
import com.gallavio.storage.LocalItemHandler
import com.gallavio.util.safeSubscribe
import java.io.File

class LocalItemProcessor(private val localItemHandler: LocalItemHandler) : ItemProcessor {
    override fun process(items: List<MediaStoreItem>) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            localItemHandler
                .importUris(
                    items.map(MediaStoreItem::uri),
                    LocalItemHandler.OperationType.Manual,
                )
                .safeSubscribe {}
        } else {
            // Uses the path read from the data column, not the content URI.
            localItemHandler
                .importFiles(
                    items.map { File(it.path) },
                    LocalItemHandler.OperationType.Manual,
                )
                .safeSubscribe {}
        }
    }
}
