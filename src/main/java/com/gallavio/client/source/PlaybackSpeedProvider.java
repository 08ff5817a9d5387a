package com.gallavio.client.source;

import com.gallavio.client.storage.StorageRecord;

/**
 * Looks up video and audio speeds separately for a stored record.
 */
public interface PlaybackSpeedProvider {

    PlaybackSpeed getThumbnail(StorageRecord record, boolean fromCache, PlaybackSpeed defaultSpeed);

    PlaybackSpeed getPreview(StorageRecord record, boolean fromCache, PlaybackSpeed defaultSpeed);

}
