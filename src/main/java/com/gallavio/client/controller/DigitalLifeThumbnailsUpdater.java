/*
 * Refreshes the stored preview or thumbnail path of one media record. Each process method reads
 * the current path from the record, wraps it in a PlaybackSpeed and asks the source for a
 * replacement. It writes the replacement into both the passed record and a fresh record with the
 * same key, then saves the fresh record to the table. The two paths are handled independently, so
 * a caller can run either one or both. Any exception along the way is logged and swallowed.
 */
package com.gallavio.client.controller;

import app.mediametadata.MediaMetadataUtils;
import app.sync.refresh.RefreshablePlugin;
import com.gallavio.client.source.PlaybackSpeed;
import com.gallavio.client.source.PlaybackSpeedProvider;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;

/**
 * Updates the preview and thumbnail paths of a media item, both in the given record
 * and in the table. The new values are computed by the source when it is a
 * {@link PlaybackSpeedProvider}.
 */
public class DigitalLifeThumbnailsUpdater {
    private Table table;
    private StorageRecord item;
    private final RefreshablePlugin source;
    /**
     * Passed unchanged to the source's getPreview and getThumbnail calls.
     */
    private boolean forceUpdate;

    public DigitalLifeThumbnailsUpdater(
             Table table,
             StorageRecord item,
             RefreshablePlugin source,
             boolean forceUpdate) {
        this.table = table;
        this.item = item;
        this.source = source;
        this.forceUpdate = forceUpdate;
    }

    private void updatePreviewPath(StorageRecord item, PlaybackSpeed newSpeed){
        // The name must not be empty; otherwise the record keeps its current preview path.
        if(StringUtils.isNotEmpty(newSpeed.getName())){
            item.setStringField
                     (item.getColumnIndex("preview_path"),
                              newSpeed.getName()
                     );
        }
    }

    private void updateThumbnailPath(StorageRecord item, PlaybackSpeed newSpeed){
        if(StringUtils.isNotEmpty(newSpeed.getName())){
            int columnIndex = item.getColumnIndex("thumbnail_path");
            item.setStringField(columnIndex, newSpeed.getName());

            // The aspect ratio is copied from the result's percent only on records that have this
            // column, while the path is written either way.
            boolean containsColumn = item.hasColumn("thumbnail_aspect_ratio");
            if(containsColumn){
                int aspectRatioIndex = item.getColumnIndex("thumbnail_aspect_ratio");
                item.setFloatField(aspectRatioIndex, newSpeed.getPercent());
            }
        }
    }

    /**
     * Asks the source for the new preview of the item.
     *
     * @param speed the current preview
     * @return the new preview, or null if the source does not provide one
     */
    protected PlaybackSpeed computePreviewItem(StorageRecord item,
                                               PlaybackSpeed speed){
        PlaybackSpeed result = null;
        if(this.source instanceof PlaybackSpeedProvider){
            PlaybackSpeedProvider player = (PlaybackSpeedProvider)this.source;
            result = player.getPreview(item, forceUpdate, speed);
        }

        return result;
    }

    /**
     * Asks the source for the new thumbnail of the item.
     *
     * @param  speed the current thumbnail
     * @return the new thumbnail, or null if the source does not provide one
     */
    protected PlaybackSpeed computeThumbnailItem(StorageRecord item,
                                                 PlaybackSpeed speed){

        PlaybackSpeed result = null;
        if(this.source instanceof PlaybackSpeedProvider){
            PlaybackSpeedProvider player = (PlaybackSpeedProvider) this.source;
            result = player.getThumbnail(item, forceUpdate, speed);
        }

        return result;
    }

    public void processPreview() {
        try {
            String originalPreviewPath =  item.getStringField
                     (item.getColumnIndex(
                              "preview_path")
                     );
            PlaybackSpeed currentSpeed = new PlaybackSpeed(originalPreviewPath);
            // A null result, as when the source is not a PlaybackSpeedProvider, makes
            // updatePreviewPath throw before anything is written, and the catch below logs it.
            PlaybackSpeed newSpeed = computePreviewItem(item, currentSpeed);
            // A new record keyed like the item carries the change to the table, and the item
            // itself is also updated so that code holding it sees the new path.
            StorageRecord updatedItem = table.newRecordWithKey(item.getKey());
            updatePreviewPath(item, newSpeed);
            updatePreviewPath(updatedItem, newSpeed);
            // Only updatedItem is persisted; the change to item stays in memory unless the caller
            // stores it.
            MediaMetadataUtils.updateItem(updatedItem, table);
        } catch (Exception e) {
            LogUtils.error("CreateDigitalLifeThumbnailsTask", () -> previewFailureMessage(), e);
        }
    }

    public void processThumbnail() {
        try {
            String originalPreviewPath =  item.getStringField
                     (item.getColumnIndex(
                              "thumbnail_path")
                     );
            PlaybackSpeed currentSpeed = new PlaybackSpeed(originalPreviewPath);
            PlaybackSpeed newSpeed = computeThumbnailItem(item, currentSpeed);
            StorageRecord updatedItem = table.newRecordWithKey(item.getKey());
            // Same order as processPreview: the in-memory item first, then the fresh record that
            // gets saved.
            updateThumbnailPath(item, newSpeed);
            updateThumbnailPath(updatedItem, newSpeed);
            MediaMetadataUtils.updateItem(updatedItem, table);
        } catch (Exception e) {
            LogUtils.error("CreateDigitalLifeThumbnailsTask", () -> thumbnailFailureMessage(), e);
        }
    }

    private static String previewFailureMessage() {
        return "Failed to update media metadata";
    }

    private static String thumbnailFailureMessage() {
        return "Failed to update media metadata";
    }
}
