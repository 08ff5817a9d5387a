package com.gallavio.sync.client;

import com.gallavio.sync.SyncItem;

import java.util.Enumeration;

/**
 * Records the local changes of a sync source between syncs: begin collects them, the get methods
 * hand them to the sync, removeItem marks one as synchronized and end closes the sync.
 */
public interface ChangesTracker {

    void setListener(ChangeListener listener);

    boolean hasPendingChanges();

    void begin(int syncMode) throws TrackerException;

    int getNewCount() throws TrackerException;

    Enumeration getNewItems() throws TrackerException;

    int getUpdatedCount() throws TrackerException;

    Enumeration getUpdatedItems() throws TrackerException;

    int getDeletedCount() throws TrackerException;

    Enumeration getDeletedItems() throws TrackerException;

    boolean removeItem(SyncItem item) throws TrackerException;

    void end() throws TrackerException;

    void resetMetadata() throws TrackerException;
}
