package com.gallavio.sync;

/**
 * A source that synchronizes one kind of item with the cloud (media, folders, family). Transfer
 * tasks and their bus messages carry it to tell which source an item belongs to.
 */
public interface SyncSource {
}
