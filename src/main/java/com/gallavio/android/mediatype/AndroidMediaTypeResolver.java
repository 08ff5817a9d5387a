package com.gallavio.android.mediatype;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

import java.util.Arrays;

import app.media.plugin.ItemPathProvider;

/**
 * Subclasses provide the content URIs to query; queryColumn reads a single column value from them.
 */
public abstract class AndroidMediaTypeResolver extends ItemPathProvider {

    protected Context context;

    public AndroidMediaTypeResolver(Controller controller, Context context) {
        super();
        this.context = context;
        controller.getConfiguration();
    }


    /**
     * Returns the named column from the first row of the first URI whose query yields a row, so
     * the order of contentUris() decides precedence. Returns null when no URI yields a row or the
     * array is empty.
     */
    protected String queryColumn(String[] projection, String selection, String[] selectionArgs, String columnName) {
        for (Uri mediaUri : contentUris()) {
            Cursor cursor = context.getContentResolver().query(
                    mediaUri,
                    projection,
                    selection,
                    selectionArgs,
                    null    // sort order
            );
            // A null cursor from the resolver is logged and that URI is skipped, not treated as a
            // failure of the whole lookup.
            if (cursor == null) {
                logQueryFailure(projection, selection, selectionArgs, columnName, mediaUri);
                continue;
            }
            if (cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndex(columnName));
                // Each opened cursor is closed on both the found and the empty path.
                cursor.close();
                return path;
            } else {
                cursor.close();
            }
        }

        return null;
    }

    protected abstract Uri[] contentUris();

    private void logQueryFailure(
            String[] projection,
            String selection,
            String[] selectionArgs,
            String columnName,
            Uri uri)
    {
        // Messages are built only when level 1 is loggable, and null parameters are left out of
        // the trace.
        if (Log.isLoggable(1)) {
            String className = "AndroidMediaTypeContentResolver";
            Log.trace(className, "Cursor is null. Following more info about the parameters:");
            if (projection != null) {
                Log.trace(className, "projection: " + Arrays.toString(projection));
            }
            if (selection != null) {
                Log.trace(className, "selection: " + selection);
            }
            if (selectionArgs != null) {
                Log.trace(className, "selectionArgs: " + Arrays.toString(selectionArgs));
            }
            if (columnName != null) {
                Log.trace(className, "columnName: " + columnName);
            }

            if (uri != null) {
                Log.trace(className, "uri: " + uri);
            }
        }
    }

}
