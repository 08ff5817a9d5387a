package com.gallavio.android.controller.snapshotbackup;

import java.io.Serializable;

/**
 * When the last backup of a snapshot was made and how many entries it held.
 */
public class SnapshotBackupInfo implements Serializable {

    private final long timestamp;
    private final int items;

    public SnapshotBackupInfo(long timestamp, int items) {
        this.timestamp = timestamp;
        this.items = items;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getItems() {
        return items;
    }
}
