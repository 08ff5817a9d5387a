/*
 * Finds the local path of a stored file by asking MediaStore's file URIs for an entry with the
 * same size and title. The path comes back from the DATA column through queryColumn.
 */
package com.gallavio.android.mediatype.file;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.android.mediatype.AndroidMediaTypeResolver;
import com.gallavio.android.source.media.MediaStoreSource;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;

public class FileMediaQuery extends AndroidMediaTypeResolver {
    public FileMediaQuery(Controller controller, Context context) { super(controller, context); }

    @Override
    public String resolvePath(StorageRecord record) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        // Match local files by size and by title, the name without its extension
        StringBuilder clause = new StringBuilder().append(MediaStore.MediaColumns.SIZE)
                .append(" == ? AND ").append(MediaStore.MediaColumns.TITLE).append(" LIKE ?");
        String name = record.getString(record.getColumnIndex("name"));
        // MediaStore titles have no extension, so the name is cut at its last dot: "notes.v2.txt"
        // is matched as "notes.v2".
        if (name.contains(".")) { name = name.substring(0, name.lastIndexOf(".")); }
        // The arguments follow the order of the clause: size first, then title.
        String[] args = {
                String.valueOf(record.getLong(record.getColumnIndex(
                "size"))), name };
        return queryColumn(projection, clause.toString(), args, MediaStore.MediaColumns.DATA);
    }

    @Override
    protected Uri[] contentUris() { return MediaStoreSource.getFileUris(); }
}
