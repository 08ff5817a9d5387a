/*
 * Finds videos in the MediaStore video URIs and resolves a storage record to a file path by
 * matching its size and title.
 */
package com.gallavio.android.mediatype.video;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.android.source.media.MediaStoreSource;
import com.gallavio.android.mediatype.AndroidMediaTypeResolver;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;

/**
 * Configures the search of videos.
 */
public class VideoMediaQuery extends AndroidMediaTypeResolver {

    public VideoMediaQuery(Controller controller, Context context) {
        super(controller, context);
    }

    @Override
    protected Uri[] contentUris() {
        return MediaStoreSource.getVideoUris();
    }

    @Override
    public String resolvePath(StorageRecord record) {
        String[] projection = new String[]{ MediaStore.Video.VideoColumns.DATA };
        // Placeholders keep the record name out of the SQL text.
        String selection = MediaStore.Video.Media.SIZE + " == ? AND "
                + MediaStore.Video.Media.TITLE + " LIKE ?";
        String recordName = record.getString(record.getColumnIndex("name"));
        // Match on the title without the file extension
        if(recordName.contains(".")){
            recordName = recordName.substring(0, recordName.lastIndexOf("."));
        }
        // Unlike the picture query, the title argument has no trailing %, so LIKE must match the
        // whole stripped name. For example, "clip.mp4" of size 5000 gives "5000" and "clip", which
        // matches only a title of "clip" (SQLite LIKE ignores ASCII case).
        String[] selectionArgs = new String[]{ String.valueOf(record.getLong(record.getColumnIndex("size"))) , recordName};
        return queryColumn(projection, selection, selectionArgs, MediaStore.Video.VideoColumns.DATA);
    }
}
