/*
 * Binds a storage record's thumbnail into a ThumbnailView under a handle, returning the RxJava
 * Disposable for that binding.
 */
package com.gallavio.client.ui.view;

import com.gallavio.client.storage.StorageRecord;

import io.reactivex.disposables.Disposable;

public interface ThumbnailBinder {
    Disposable bindThumbnail(ThumbnailView thumbnailView, StorageRecord item, ThumbnailView.ThumbnailHandle handle);
}
