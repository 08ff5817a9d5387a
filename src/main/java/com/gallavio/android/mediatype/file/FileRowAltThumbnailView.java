/*
 * A row view whose subtitle comes from SizeFormatter.formatAltName instead of formatName;
 * everything else is inherited.
 */
package com.gallavio.android.mediatype.file;

import android.app.Activity;

import com.gallavio.util.SizeFormatter;

import media.MediaItem;

public class FileRowAltThumbnailView extends FileRowThumbnailView {
    public FileRowAltThumbnailView(Activity activity) {
        super(activity);
    }

    @Override
    protected String getDisplayName(MediaItem it) { return SizeFormatter.formatAltName(it); }
}
