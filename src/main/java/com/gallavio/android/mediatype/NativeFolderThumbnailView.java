/*
 * Thumbnail cell for a device folder. Besides the cover image that the base class handles, it
 * shows the folder name and the number of items in that folder. The count is read with a COUNT
 * query on the controller's active table, on the thread that sets the thumbnail. Both labels are
 * then applied on the UI thread, unless the thumbnail handle has become inactive, in which case
 * they are hidden. The label views are looked up when the base class creates the image view.
 */
package com.gallavio.android.mediatype;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.activities.AndroidChronologicalSelectiveUploadController;
import com.gallavio.android.source.media.ThumbnailItemView;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.Log;
import com.gallavio.zefiro.R;

import storage.SqlCursor;

import media.MediaItem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class NativeFolderThumbnailView extends ThumbnailItemView {

    private AndroidChronologicalSelectiveUploadController folderSource;
    private TextView folderNameView;
    private TextView filesCounterView;

    public NativeFolderThumbnailView(Activity context, AndroidChronologicalSelectiveUploadController controller) {
        super(context);
        this.folderSource = controller;
    }

    @Override
    protected Bitmap loadProviderBitmap(long fileId) {
        return null;
    }

    @Override
    public void setThumbnailImage(MediaItem item, ThumbnailView.ThumbnailHandle thumbnailHandle) {
        super.setThumbnailImage(item, thumbnailHandle);

        // Storage items give their native folder name; json items give null.
        String folderName = item.getNativeFolderName();
        // The count is queried here, before posting to the UI thread, so the database read happens
        // on the caller's thread.
        applyLabelsAsync(folderName, formatFileCount(folderName), thumbnailHandle);
    }

    private void applyLabelsAsync(final String folderName, final String fileCount, final ThumbnailView.ThumbnailHandle handle) {
        runOnUi(() -> applyLabels(handle, folderName, fileCount));
    }


    private void applyLabels(ThumbnailView.ThumbnailHandle thumbnailHandle, String folderName, String folderFileCount) {

        // A null handle counts as active; only a non-null handle that is no longer active hides
        // the labels.
        if (thumbnailHandle != null && !thumbnailHandle.isActive()) {
            Log.debug("NativeFolderThumbnailView", NativeFolderThumbnailView::invalidItemMessage);
            hideLabels();
            return;
        }

        folderNameView.setText(folderName);
        filesCounterView.setText(folderFileCount);
        folderNameView.setVisibility(View.VISIBLE);
        filesCounterView.setVisibility(View.VISIBLE);
    }

    private static String invalidItemMessage() {
        return "native folder item is invalid, going to hide placeholder";
    }

    private void hideLabels() {
        folderNameView.setVisibility(View.GONE);
        filesCounterView.setVisibility(View.GONE);
    }

    private String formatFileCount(String folderName) {
        long folderItemsCount = countFolderItems(folderName, "native_folder_name", folderSource.getActiveTable());
        return String.valueOf(folderItemsCount);
    }

    /**
     * The query selects _id (aliased from id) and media_type, filters on the folder column, and
     * adds COUNT over that column named "count". Reading index 2 below relies on that column
     * order.
     */
    private long countFolderItems(String folderName, String folderNameColumn, Table table) {
        String count = "count";
        RecordCursor cursor = null;
        try {
            // The table is opened for every count request.
            table.open();
            FilterCriteria criteria = table.newCriteria();
            criteria.setColumns(new String[]{"_id", "media_type"});
            Map<String, String> aliases = new HashMap<>();
            aliases.put("_id", "id AS _id");
            aliases.put("media_type", "media_type");
            criteria.setColumnAliases(aliases);
            criteria.addCondition(table.getColumnIndex(folderNameColumn), false, 6, folderName);
            criteria.setSortColumn(folderNameColumn);
            criteria.setRange(count, "COUNT(" + folderNameColumn + ")");
            cursor = table.select(criteria);

            if (cursor != null && cursor.hasMoreElements()) {
                // The table is assumed to return SqlCursor cursors, and any other RecordCursor
                // throws ClassCastException here.
                SqlCursor cr = (SqlCursor) cursor;

                Cursor native_cursor = cr.getCursor();
                if (native_cursor.moveToFirst()) {
                    return native_cursor.getLong(2 /* position of "count" in query */);
                }
            }

            // A query that returns no row gives 0. After logging, an IOException also gives 0, so
            // a failed count shows as "0".
            return 0;

        } catch (IOException e) {
            Log.logError(() -> e.getMessage());
            return 0;
        } finally {
            // finally closes the cursor on every path, including the early return with the count.
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    @Override
    protected int getLayoutResourceId() {
        return R.layout.lay_native_folder_thumbnail;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return -1;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.native_folder_cover_thumbnail;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return 0;
    }

    @Override
    protected ImageView createImageView(Activity activity) {
        // The label views are read from thumbnailContainer after the base image view exists.
        // applyLabels and hideLabels use these fields, so they stay null until this method runs.
        ImageView thumbInnerView = super.createImageView(activity);

        folderNameView = thumbnailContainer.findViewById(R.id.native_folder_name);
        filesCounterView = thumbnailContainer.findViewById(R.id.native_folder_files_counter);

        return thumbInnerView;
    }
}
