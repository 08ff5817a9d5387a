package com.gallavio.client.source;

import com.gallavio.client.storage.StorageRecord;

/**
 * Derives the preview and thumbnail paths of a stored item.
 */
public interface ItemTextFormatter {

    String getPreviewPath(StorageRecord item);

    String getThumbnailPath(StorageRecord item);

}
