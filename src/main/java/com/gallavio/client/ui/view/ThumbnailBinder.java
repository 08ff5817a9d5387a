package com.gallavio.client.ui.view;

import com.gallavio.client.storage.StorageRecord;

import io.reactivex.disposables.b_2;

public interface ThumbnailBinder {
    /**
     * The handle ties this binding to one item id.
     */
    b_2 bindThumbnail(ThumbnailView thumbnailView, StorageRecord item, ThumbnailView.ThumbnailHandle handle);
}
