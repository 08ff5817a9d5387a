/*
 * Applies the cover styling to the operation layout. setFileName styles the tile from a bare file
 * name, so it works without a MediaItem.
 */
package com.gallavio.android.mediatype.file;

import android.app.Activity;

import com.gallavio.zefiro.R;

public class FileOperationThumbnailView extends FileCoverThumbnailView {
    public FileOperationThumbnailView(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutResourceId() { return R.layout.vwfilethumbnail_operation; }

    @Override
    protected int getThumbnailFixedImageResourceId() { return R.id.filethumb_imgcover; }

    public void setFileName(String fileName) {
        applyFileStyle(fileName, getResources(), getActivity());
    }
}
