package com.gallavio.contacts.sync;

import com.gallavio.contacts.syncml.spds.SyncAnchor;

/**
 * Settings of the contacts sync source: the key its pending state is stored under, the mode a sync
 * runs in when no refresh direction is forced, and the anchor of the last sync.
 */
public class SyncSourceConfig {

    /** Two-way sync, the mode used when the caller forces none. */
    public static final int MODE_TWO_WAY = 200;

    public String sourceKey;

    private int defaultMode = MODE_TWO_WAY;
    private final SyncAnchor anchor = new SyncAnchor();

    public int getDefaultMode() {
        return defaultMode;
    }

    public sync.SyncAnchor getAnchor() {
        return anchor;
    }
}
