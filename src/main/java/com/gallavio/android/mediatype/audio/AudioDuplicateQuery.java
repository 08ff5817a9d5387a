/*
 * Looks up a media-store path for a storage record by matching audio files of the same byte size
 * whose display name starts with the record's name minus its last extension. The query runs
 * through queryColumn against the audio URIs from contentUris and returns the DATA column.
 */
package com.gallavio.android.mediatype.audio;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.MediaColumns;

import com.gallavio.android.mediatype.AndroidMediaTypeResolver;
import com.gallavio.android.source.media.MediaStoreSource;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;

public class AudioDuplicateQuery extends AndroidMediaTypeResolver {

    public AudioDuplicateQuery(Controller controller, Context context) {
        super(controller, context);
    }

    @Override
    public String resolvePath(StorageRecord gallery) {
        String[] projection = new String[] {
                MediaColumns.DATA
        };

        StringBuilder selection = new StringBuilder();
        selection.append(AudioColumns.SIZE)
                .append(" == ? AND ")
                .append(MediaColumns.DISPLAY_NAME)
                .append(" LIKE ?");

        String constraint;
        String name = gallery.getString(gallery.getColumnIndex("name"));
        // Only the last extension is cut: "song.mp3" gives "song%", "a.b.mp3" gives "a.b%", and
        // "song" gives "song%". A null name throws here.
        if (name.contains(".")) {
            constraint = name.substring(0, name.lastIndexOf(".")) + "%";
        } else {
            constraint = name + "%";
        }

        // Arguments follow the placeholders in order, size first and then the name prefix, e.g.
        // {"4096", "song%"}.
        String[] selectionArgs = new String[] {
                String.valueOf(gallery.getLong(gallery.getColumnIndex("size"))),
                constraint
        };

        return queryColumn(projection, selection.toString(), selectionArgs, MediaColumns.DATA);
    }

    @Override
    protected Uri[] contentUris() {
        return MediaStoreSource.getAudioUris();
    }

}
