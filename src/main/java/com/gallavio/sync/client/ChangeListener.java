package com.gallavio.sync.client;

/**
 * Told by a ChangesTracker when an item of its source changes locally.
 */
public interface ChangeListener {
}
