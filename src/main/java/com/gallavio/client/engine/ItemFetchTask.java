package com.gallavio.client.engine;

import com.gallavio.client.controller.PlaybackInfo;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;

/**
 * Performs metadata item fetch
 */
public class ItemFetchTask extends ItemDownloader {

    public ItemFetchTask(StorageRecord item,
                         Table uploadTable,
                         String tempDirectory,
                         String targetDirectory,
                         ItemMetadataRefresher metadataRefresher) {
        
        super(item, uploadTable, tempDirectory, targetDirectory, metadataRefresher);
    }

    @Override
    protected String getRemoteUrl() {
        String url = null;

        // Check what url we need to use for the file.
        PlaybackInfo info = metadataRefresher.getStatusController(item);
        // Falls back to "item_remote_url" when there is no status info or it has no playback url.
        if (info != null && info.isTranscoded()) {
            // Use the playback url when available
            url = info.getPlaybackUrl();
        } else {
            // Download
            url = item.getStringField(item.getFieldIndex("item_remote_url"));
        }

        return url;
    }

    @Override
    protected String getDownloadFileName() {
        return getItemName();
    }

    @Override
    protected String getPartialFileName() {
        return getTempFileName();
    }

    /**
     * Leaves the record untouched, unlike ItemLocalCopyDownloader, which writes item_path and clears
     * item_remote_dirty.
     */
    @Override
    protected void onFileDownloaded(String filePath) {
        // We don't want fetch to modify anything.
    }
}
