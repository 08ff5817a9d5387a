package com.gallavio.sync.client;

/**
 * A sync source that records local changes in a ChangesTracker.
 */
public interface TrackableSyncSource {
    ChangesTracker getTracker();
}
