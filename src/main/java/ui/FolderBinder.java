/*
 * Fills a folder item view from one stored record.
 */
package ui;

import com.gallavio.client.storage.StorageRecord;

public interface FolderBinder {
    void bind(FolderItemView folderItemView, StorageRecord storageRecord);
}
