/*
 * Pager adapter that turns each cursor row into a previewer fragment for one stored media item.
 * createFragment first resolves the row to a storage record, which may move the cursor to another
 * row whose record exists. It then reads the id and media type from that row. The media type
 * plugin supplies the fragment, and bindPreviewSource hands it the best local file: the item
 * itself, its preview, or its thumbnail with a deferred download of the preview.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import app.mediametadata.MediaMetadataUtils;
import app.media.plugin.MediaTypePlugin;
import app.media.plugin.MediaTypePluginRegistry;
import app.sync.refresh.RefreshablePlugin;
import app.screen.VersionInfo;

import com.gallavio.client.controller.PreviewerOption;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;

import java.io.File;

/**
 * Pager adapter that creates a previewer fragment for each media item
 * of a cursor.
 *
 */
public class SourceHolderPagerAdapter extends CursorPagerAdapter {

    private RefreshablePlugin source;
    private PreviewerOption previewerOption;

    public SourceHolderPagerAdapter(
        Context context, FragmentManager fm, Cursor cursor, RefreshablePlugin source, PreviewerOption previewerOption) {
        super(context, fm, cursor);
        this.source = source;
        this.previewerOption = previewerOption;
    }

    protected void bindPreviewSource(final SourceHolderFragment fragment, StorageRecord storageRecord, final ItemPreviewDownloader previewDownloader, boolean preferTheLocalItem) {
        String localPath = null;
        // The item's own file is tried only when the plugin allows it and the item is local; HEIC
        // files and missing files fall through to the preview.
        if (preferTheLocalItem && MediaMetadataUtils.isLocalItem(storageRecord)) {
            localPath = MediaMetadataUtils.getItemLocalPath(storageRecord);
            //ignore unsupported local files
            if(!isPreviewableFile(localPath)) {
                localPath = null;
            }
        }
        if (StringUtils.isNullOrEmpty(localPath) || !fileExists(localPath)) {
            localPath = MediaMetadataUtils.getPreviewLocalPath(storageRecord);
        }
        VersionInfo.VersionSupplier supplier = null;
        // Last fallback: the thumbnail path is used without an existence check, and the supplier
        // downloads the preview only when its get is called.
        if (StringUtils.isNullOrEmpty(localPath) || !fileExists(localPath)) {
            localPath = MediaMetadataUtils.getThumbnailLocalPath(storageRecord);
            supplier = new VersionInfo.VersionSupplier() {
                @Override
                public Object get() {
                    return previewDownloader.download();
                }
            };

        }
        // The supplier is null unless the thumbnail fallback was taken.
        fragment.onResourceRequested(
            new VersionInfo(localPath)
            .setCertificateSupplier(supplier));
    }

    private boolean fileExists(String filePath) {
        return new File(filePath).exists();
    }

    private StorageRecord findItemAtCursor(Cursor cursor) {
        int originPosition = cursor.getPosition();
        // Column 0 holds the item id, which is used to look up the record in the source's active
        // table.
        long itemId = cursor.getLong(0);
        StorageRecord storageRecord = MediaMetadataUtils.getItemByKey(itemId, source.getActiveTable());

        // Example with rows 0 to 4 and origin 3: if rows 3 and 4 have no record, the cursor wraps
        // to row 0 and scans upward, stopping at the first row that has one, say row 1.
        if (storageRecord == null) {
            while (storageRecord == null) {
                boolean moved = cursor.moveToNext();
                if (!moved) break;
                Log.debug(
                        "MediaItemStatePagerAdapter",
                        () -> SourceHolderPagerAdapter.noItemAtPositionMessage(cursor)
                    );
                itemId = cursor.getLong(0);
                storageRecord = MediaMetadataUtils.getItemByKey(itemId, source.getActiveTable());
            }
        }

        // Reached only when the forward scan ran off the end; the cursor restarts at the first
        // row.
        if (storageRecord == null) {
            cursor.moveToFirst();
            Log.debug(
                "MediaItemStatePagerAdapter",
                SourceHolderPagerAdapter::restartFromBeginningMessage);
            itemId = cursor.getLong(0);
            storageRecord = MediaMetadataUtils.getItemByKey(itemId, source.getActiveTable());
        }

        // Stops at the origin row, so each row is tried about once per wrap; if none has a record,
        // null is returned with the cursor at the origin.
        while (storageRecord == null && cursor.getPosition() < originPosition) {
            cursor.moveToNext();
            itemId = cursor.getLong(0);
            storageRecord = MediaMetadataUtils.getItemByKey(itemId, source.getActiveTable());
        }

        Log.debug("MediaItemStatePagerAdapter", () -> SourceHolderPagerAdapter.returnedItemMessage(cursor));

        return storageRecord;

    }

    private static String noItemAtPositionMessage(Cursor cursor) {
        return "item null, looking for another one at position " + cursor.getPosition();
    }

    private boolean isPreviewableFile(String extension) {
        extension = StringUtils.getFileExtension(extension);
        // The argument is a file path; a path with no extension is accepted, and only heic is
        // rejected, in any letter case.
        return StringUtils.isNotNullNorEmpty(extension)?
            !"heic".equalsIgnoreCase(extension) :
            true;
    }

    private static String returnedItemMessage(Cursor cursor) {
        return "returingin item at pos " + cursor.getPosition();
    }

    private static String restartFromBeginningMessage() {
        return "item null, restarting from the beginning";
    }

    public SourceHolderFragment getPageAt(int pos) {

        // Returns the fragment the base adapter cached for that position, cast to the previewer
        // type.
        return (SourceHolderFragment)getCachedFragment(pos);
    }

    @Override
    public SourceHolderFragment createFragment(Context context, Cursor cursor) {
        StorageRecord storageRecord = findItemAtCursor(cursor);
        // Read after findItemAtCursor, so the id, position and media type come from the row the
        // record was found on, which may differ from the requested row.
        long itemId = cursor.getLong(0);
        String mediaType =
            cursor.getString(
                cursor.getColumnIndex("media_type"));

        MediaTypePlugin mediaTypePlugin =
            MediaTypePluginRegistry.findPlugin(mediaType);

        Bundle args = new Bundle();
        args.putInt("setResourceNumber", cursor.getPosition());
        args.putInt("refreshable_plugin_id", source.getId());
        args.putLong("item_id", itemId);
        args.putString("item_media_type", mediaType);
        // Zoom follows the plugin's isTransferable flag, and the item's own file is preferred when
        // the plugin's supportsUpload is true.
        args.putBoolean("setZoomable", mediaTypePlugin.isTransferable());
        args.putSerializable("PreviewerOption", previewerOption);
        // The plugin's getCacheKey result for this record serves as the fragment.
        SourceHolderFragment result = (SourceHolderFragment)mediaTypePlugin.getCacheKey(storageRecord);
        ItemPreviewDownloader previewDownloader = source.createEngine(storageRecord);
        bindPreviewSource(
            result,
            storageRecord,
            previewDownloader,
            mediaTypePlugin.supportsUpload());

        result.setArguments(args);
        return result;
    }

}
