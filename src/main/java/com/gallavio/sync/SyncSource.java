package com.gallavio.sync;

import java.util.Vector;

import sync.SyncAnchor;

/**
 * A source that synchronizes one kind of item with the cloud (media, folders, family). Transfer
 * tasks and their bus messages carry it to tell which source an item belongs to.
 */
public interface SyncSource {

    SourceConfig getConfig();

    SyncAnchor getSyncAnchor();

    int getSyncMode();

    /** The origins (services) a sync of pending origins is limited to, or null for all. */
    void setOrigins(Vector<String> origins);
}
