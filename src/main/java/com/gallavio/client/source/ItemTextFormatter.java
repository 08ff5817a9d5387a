package com.gallavio.client.source;

import com.gallavio.client.storage.StorageRecord;

/**
 * Derives title and subtitle strings from a stored item.
 */
public interface ItemTextFormatter {

    String getPreviewPath(StorageRecord item);

    String getThumbnailPath(StorageRecord item);

}
