package com.gallavio.client.engine;

import eventbus.EventBus;
import app.mediametadata.MediaMetadataUtils;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;

public class ItemPreviewDownloader extends ItemDownloader {

    private String sourceId;

    public ItemPreviewDownloader(final StorageRecord item, final Table table, final String tempDownloadsDir, String targetDir, ItemMetadataRefresher metadataRefresher) {
        super(item, table, tempDownloadsDir, targetDir, metadataRefresher);
        // The table name is used as the source id in the posted event.
        sourceId = table.getTableName();
    }

    @Override
    public String download() {
        String ret = super.download();
        // When download is completed, notify the thumbnail changed
        if (ret != null && item != null) {
            EventBus.getInstance().post(new ItemPreviewDownloaderMessage((Long) item.getKey(), ret, sourceId));
        }
        return ret;
    }

    @Override
    protected String getRemoteUrl() {
        return item.getStringAt(item.indexOf("preview_remote_url"));
    }

    @Override
    protected void onFileDownloaded(final String downloadedFilePath) {
        // The update record holds only the key and "preview_path", so no other column is written.
        StorageRecord record = table.newRecordWithKey(item.getKey());
        record.setString(item.indexOf("preview_path"), "file://" + downloadedFilePath);
        MediaMetadataUtils.updateItemTable(record, table, false);
    }

    @Override
    protected String getDownloadFileName() {
        return getThumbnailFileName();
    }

    @Override
    protected String getPartialFileName() {
        return getPartialThumbnailFileName();
    }

    @Override
    protected boolean supportsResume() {
        // Without resume, any leftover partial file is overwritten and the download starts from
        // byte zero.
        return false;
    }
}
