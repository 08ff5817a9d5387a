package com.gallavio.android.source.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.client.controller.Controller;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.util.LogUtils;

/**
 * Reads every picture and video of the media provider into a source, whatever its bucket. The
 * importer skips the items the source already holds, so a repeated scan adds only new ones.
 */
public class MediaProviderScanner {

    private static final String TAG = "MediaProviderScanner";

    private final Context context;
    private final AbstractMediaSource source;
    private final ProviderItemImporter importer;
    private final ByteBudget budget;

    /**
     * @param checkDuplicates whether items already in the source are looked for; the importer
     *                        always compares each page with the source's tables
     * @param maxBytes the bytes the scan may import, 0 for no limit
     */
    public MediaProviderScanner(Context context, AbstractMediaSource source, LocalItemHandler itemHandler,
                                Controller controller, boolean checkDuplicates, long maxBytes) {
        this.context = context;
        this.source = source;
        this.importer = new ProviderItemImporter(source, itemHandler);
        this.budget = maxBytes > 0 ? new ByteBudget.LimitedBudget(maxBytes) : new ByteBudget.UnlimitedBudget();
    }

    public boolean scan() {
        try {
            for (Uri collection : MediaScanner2.COLLECTIONS) {
                Cursor cursor = context.getContentResolver().query(collection, MediaScanner2.PROJECTION,
                        null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
                if (cursor == null) {
                    continue;
                }
                try {
                    importer.importCursor(collection, cursor, budget);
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
}
