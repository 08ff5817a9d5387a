package com.gallavio.android.source.media;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.gallavio.client.controller.Controller;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.util.LogUtils;

import java.io.File;

/**
 * Reads the media provider's items of the source's media types (its content URIs) into the
 * source, whatever their bucket. The importer skips the items the source already holds, so a
 * repeated scan adds only new ones.
 */
public class MediaProviderScanner {

    private static final String TAG = "MediaProviderScanner";

    private final Context context;
    private final AbstractMediaSource source;
    private final ProviderItemImporter importer;
    private final ByteBudget budget;
    private final LocalItemHandler itemHandler;
    private final boolean excludeNewItems;

    /**
     * @param checkDuplicates whether items already in the source are looked for; the importer
     *                        always compares each page with the source's tables
     * @param maxBytes the bytes the scan may import, 0 for no limit
     * @param excludeNewItems whether new items go to the source's excluded table instead of being
     *                        imported (the selective upload screens list them from there)
     */
    public MediaProviderScanner(Context context, AbstractMediaSource source, LocalItemHandler itemHandler,
                                Controller controller, boolean checkDuplicates, long maxBytes,
                                boolean excludeNewItems) {
        this.context = context;
        this.source = source;
        this.importer = new ProviderItemImporter(source, itemHandler);
        this.budget = maxBytes > 0 ? new ByteBudget.LimitedBudget(maxBytes) : new ByteBudget.UnlimitedBudget();
        this.itemHandler = itemHandler;
        this.excludeNewItems = excludeNewItems;
    }

    public boolean scan() {
        try {
            for (Uri collection : source.getThumbnailUris()) {
                Cursor cursor = context.getContentResolver().query(collection, WatchedBucketScanner.PROJECTION,
                        null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
                if (cursor == null) {
                    continue;
                }
                try {
                    if (excludeNewItems) {
                        excludeCursor(collection, cursor);
                    } else {
                        importer.importCursor(collection, cursor, budget);
                    }
                } finally {
                    cursor.close();
                }
            }
            return true;
        } catch (Exception e) {
            LogUtils.error(TAG, () -> "Cannot scan the media provider for " + source.getName(), e);
            return false;
        }
    }

    /**
     * Puts each listed item the source does not hold yet in its excluded table; an item that can't
     * be excluded is logged and skipped.
     */
    private void excludeCursor(Uri collection, Cursor cursor) {
        while (cursor.moveToNext()) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    itemHandler.excludeUri(ContentUris.withAppendedId(collection, cursor.getLong(0)),
                            LocalItemHandler.getDefaultTransformer()).blockingGet();
                } else {
                    itemHandler.excludeFile(new File(cursor.getString(1)), LocalItemHandler.getDefaultTransformer())
                            .blockingGet();
                }
            } catch (Exception e) {
                LogUtils.warn(TAG, () -> "Cannot exclude an item of " + collection, e);
            }
        }
    }
}
