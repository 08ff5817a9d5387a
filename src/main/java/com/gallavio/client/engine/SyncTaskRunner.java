/*
 * Picks and runs an ItemUploadStatusHandler for an item's upload status. runSync maps extension id
 * 5 to the illicit-item handler and 7 to the infected-item handler, and does nothing for any other
 * value. startTransfer always uses the upload-fail handler with the fixed status 3, and it also
 * hands that handler the upload queue and the source registry.
 */
package com.gallavio.client.engine;

import com.gallavio.client.storage.Table;
import com.gallavio.sync.SyncSource;
import com.gallavio.transfer.upload.PendingUploadRepository;

import app.sync.refresh.SourceRegistry;

public class SyncTaskRunner {

    /**
     * Returns null for every type except 5 and 7, so callers must check before using the result.
     */
    private ItemUploadStatusHandler createTask(long type, Table items, Table localItems, SyncSource source) {

        if (type == 5L) {
            return new IllicitItemStatusHandler(items, localItems, source);

        } else if (type == 7L) {

            return new InfectedItemStatusHandler(items, localItems, source);
        }
        return null;
    }

    public void startTransfer(Long id, Table items, Table localItems, SyncSource source, PendingUploadRepository uploadQueue, SourceRegistry sourceRegistry) {
        ItemUploadStatusHandler task = new ItemUploadFailStatusHandler(items, localItems, source, uploadQueue, sourceRegistry);
        // Status 3 is passed whatever the item's state; the id alone selects the item.
        task.handleUploadStatus(id, 3L);
    }
    public void runSync(Long id, long extensionId, Table items, Table localItems, SyncSource source) {

        ItemUploadStatusHandler task = createTask(extensionId, items, localItems, source);

        if (task != null) {
            task.handleUploadStatus(id, extensionId);
        }
    }
}
