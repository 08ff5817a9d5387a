/*
 * Downloads an item's file from its item_remote_url into the target directory, using the base
 * class's naming for final and partial files. After the download completes, it writes the local
 * path into the item's record and clears the remote-dirty flag.
 */
package com.gallavio.client.engine;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;

/**
 * Downloads an item from the remote server to the device.
 */
public class ItemLocalCopyDownloader extends ItemDownloader {

    public ItemLocalCopyDownloader(StorageRecord item,
                            Table uploadTable,
                            String tempDirectory,
                            String targetDirectory,
                            ItemMetadataRefresher metadataRefresher) {
        // All the attributes are managed by base class
        super(item, uploadTable, tempDirectory, targetDirectory, metadataRefresher);
    }

    @Override
    protected String getRemoteUrl() {
        return item.getStringField(item.getFieldIndex("item_remote_url"));
    }

    @Override
    protected void onFileDownloaded(String filePath) {
        // The update record holds only the key plus the fields set below, so other columns of the
        // item are not rewritten.
        StorageRecord newItem = table.newRecordWithKey(item.getKey());
        newItem.setStringField(item.getFieldIndex("item_path"), "file://" + filePath);
        // 0 marks the local copy as matching the remote item.
        newItem.setLongField(item.getFieldIndex("item_remote_dirty"), 0L);

        MediaMetadataUtils.updateItemTable(newItem, table, false);
    }

    @Override
    protected String getDownloadFileName() {
        return getItemName();
    }

    @Override
    protected String getPartialFileName() {
        return getTempFileName();
    }
}
