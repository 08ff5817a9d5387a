package com.gallavio.client.source;

import com.gallavio.client.storage.StorageRecord;

/**
 * Computes the thumbnail and the preview of a stored record.
 */
public interface PlaybackSpeedProvider {

    PlaybackSpeed getThumbnail(StorageRecord record, boolean fromCache, PlaybackSpeed defaultSpeed);

    PlaybackSpeed getPreview(StorageRecord record, boolean fromCache, PlaybackSpeed defaultSpeed);

}
