/*
 * Finds pictures in the MediaStore image URIs and maps a storage record to a local file path by
 * matching its size exactly and its title as a prefix.
 */
package com.gallavio.android.mediatype.picture;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.android.source.media.MediaStoreSource;
import com.gallavio.android.mediatype.AndroidMediaTypeResolver;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;

/**
 * Configures the search of pictures.
 */
public class PictureMediaQuery extends AndroidMediaTypeResolver {

    public PictureMediaQuery(Controller controller, Context context) {
        super(controller, context);
    }

    @Override
    protected Uri[] contentUris() {
        return MediaStoreSource.getImageUris();
    }

    @Override
    public String resolvePath(StorageRecord record) {
        String[] projection = new String[]{ MediaStore.Images.ImageColumns.DATA };
        // Both values are bound as ? placeholders, so quotes in a record name need no escaping.
        String selection = MediaStore.Images.Media.SIZE + " == ? AND "
                + MediaStore.Images.Media.TITLE + " LIKE ?";
        String recordName = record.getString(record.getColumnIndex("name"));
        // Match on the title without the file extension
        if(recordName.contains(".")){
            // lastIndexOf keeps inner dots, so "a.b.jpg" becomes "a.b".
            recordName = recordName.substring(0, recordName.lastIndexOf("."));
        }
        // The trailing % makes LIKE a prefix match. For size 2048 and name "IMG_01.jpg" the
        // arguments are "2048" and "IMG_01%", and queryColumn returns the DATA column of the
        // match.
        String title = recordName + "%";
        String[] selectionArgs = new String[]{String.valueOf(record.getLong(record.getColumnIndex("size"))), title};
        return queryColumn(projection, selection, selectionArgs, MediaStore.Images.ImageColumns.DATA);
    }
}
