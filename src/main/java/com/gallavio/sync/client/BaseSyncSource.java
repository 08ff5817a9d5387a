/*
 * Feeds each received change to the subclass's add, update or delete method and keeps the optional
 * ChangesTracker in step with the phases of a sync. beginSync(int) runs the subclass hook and then
 * opens the tracker, and endSync closes it. applyChanges wraps the item loop in beginReceive and
 * endReceive and writes each method's status back onto its item. deleteItem and finishItem take
 * the item out of the tracker. A failure inside the tracker comes back as a SyncException with
 * code 10, and a volatile flag lets another thread stop the sync through checkCancelled.
 */
package com.gallavio.sync.client;

import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.SyncSource;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import sync.SyncAnchor;

/**
 * Base of the sync sources: holds the source's config and, when it tracks local changes, its
 * ChangesTracker. Received changes are applied one by one through addItem, updateItem and
 * deleteItem; subclasses hook into the phases of a sync.
 */
public abstract class BaseSyncSource implements SyncSource, TrackableSyncSource {

    /**
     * The anchor, type and sync mode are read from this config on every call and are never cached,
     * so changes to the config show up at once; a null config makes those getters throw
     * NullPointerException.
     */
    private final SourceConfig config;
    /**
     * Null when the one-argument constructor is used; each method that uses the tracker checks for
     * null first and skips that step.
     */
    private final ChangesTracker tracker;
    /**
     * Null or empty both mean no filter, as isSyncFilterEnabled shows.
     */
    private List<String> excludedNames;
    /**
     * Volatile so a cancel call from another thread is seen by checkCancelled on the sync thread.
     */
    private volatile boolean cancelled;
    private Vector<String> origins;

    public BaseSyncSource(SourceConfig config) {
        // With no tracker, deleteItem and finishItem only return 0, and beginSync and endSync run
        // no tracker steps.
        this(config, null);
    }

    public BaseSyncSource(SourceConfig config, ChangesTracker tracker) {
        this.config = config;
        this.tracker = tracker;
    }

    public SourceConfig getConfig() {
        return config;
    }

    public SyncAnchor getSyncAnchor() {
        return config.getSyncAnchor();
    }

    public String getType() {
        return config.getType();
    }

    @Override
    public int getSyncMode() {
        return config.getSyncMode();
    }

    @Override
    public void setOrigins(Vector<String> origins) {
        this.origins = origins;
    }

    @Override
    public ChangesTracker getTracker() {
        return tracker;
    }

    public void setExcludedNames(List<String> excludedNames) {
        this.excludedNames = excludedNames;
    }

    /**
     * Hands back the stored list itself, so it may be null and changes made through it reach this
     * source.
     */
    protected List<String> getSyncFilter() {
        return excludedNames;
    }

    protected boolean isSyncFilterEnabled() {
        return excludedNames != null && !excludedNames.isEmpty();
    }

    protected void prepare() {
    }

    protected void beginSync() throws SyncException {
    }

    /**
     * The subclass hook runs first; if it throws, tracker.begin is never called and the sync does
     * not start.
     */
    public void beginSync(int syncMode) throws SyncException {
        beginSync();
        if (tracker != null) {
            try {
                tracker.begin(syncMode);
            } catch (TrackerException e) {
                // Only the message is kept. Code 10 is used for every tracker failure in this
                // class.
                throw new SyncException(10, e.getMessage());
            }
        }
    }

    protected void beforeSending() throws SyncException {
    }

    protected void afterSending() throws SyncException {
    }

    protected void beforeReceiving() throws SyncException {
    }

    protected void beginReceive() throws SyncException {
    }

    protected void endReceive() throws SyncException {
    }

    protected void afterReceiving() throws SyncException {
    }

    /**
     * Calls no subclass hook; it only closes the tracker.
     */
    public void endSync() throws SyncException {
        if (tracker != null) {
            try {
                tracker.end();
            } catch (TrackerException e) {
                throw new SyncException(10, e.getMessage());
            }
        }
    }

    /**
     * Applies received changes in order: 'N' adds, 'U' updates, anything else deletes by key.
     */
    public void applyChanges(Vector<SyncItem> items) throws SyncException {
        // beginReceive and endReceive run even for an empty vector. If an item method throws,
        // endReceive is skipped, and the items not yet reached keep the status they had.
        beginReceive();
        for (SyncItem item : items) {
            int status;
            // Example: states 'N', 'U' and 'D' call addItem, updateItem and deleteItem(key). A
            // state such as 'X' is also treated as a delete.
            if (item.getState() == 'N') {
                status = addItem(item);
            } else if (item.getState() == 'U') {
                status = updateItem(item);
            } else {
                status = deleteItem(item.getKey());
            }
            // The status is stored on the item so the caller can read the result of each item
            // after the loop.
            item.setStatus(status);
        }
        endReceive();
    }

    protected abstract int addItem(SyncItem item) throws SyncException;

    protected abstract int updateItem(SyncItem item) throws SyncException;

    /**
     * Drops the item from the tracker, so it is not sent back as a local change.
     */
    public int deleteItem(String key) throws SyncException {
        if (tracker != null) {
            try {
                // A new 'D' item is built from only the key and the type, with null content,
                // because the tracker needs only these to drop the entry.
                tracker.removeItem(new SyncItem(key, getType(), 'D', null));
            } catch (TrackerException e) {
                throw new SyncException(10, e.getMessage());
            }
        }
        // An override that does not call this method leaves the tracker entry in place.
        return 0;
    }

    public abstract String getLuid(String guid);

    /**
     * By default content never counts as the same, so an item is never skipped on the grounds that
     * its content matches.
     */
    public boolean hasSameContent(String key, boolean ignoreMetadata) {
        return false;
    }

    /**
     * Null means the source cannot list its keys. The two methods below turn that into a null
     * enumeration and a count of -1.
     */
    public Vector<String> getItemKeys() {
        return null;
    }

    public Enumeration getAllItemsKeys() throws SyncException {
        return getItemKeys() == null ? null : getItemKeys().elements();
    }

    public int getItemsCount() throws SyncException {
        // -1 means "unknown", which is different from 0 for a source that has no items.
        return getItemKeys() == null ? -1 : getItemKeys().size();
    }

    public SyncItem getItemContent(SyncItem item) {
        return item;
    }

    public void cancel() {
        // Nothing here resets the flag, so once cancelled this instance stays cancelled.
        cancelled = true;
    }

    /**
     * Stops the sync with a SyncException of code 5 (cancelled) once cancel has been called.
     */
    protected void checkCancelled() throws SyncException {
        if (cancelled) {
            throw new SyncException(5, "Sync cancelled");
        }
    }

    /**
     * Marks a received item as synchronized in the tracker and returns its status (0, done).
     */
    protected int finishItem(SyncItem item) throws SyncException {
        // The boolean that removeItem returns is ignored.
        if (tracker != null) {
            try {
                tracker.removeItem(item);
            } catch (TrackerException e) {
                throw new SyncException(10, e.getMessage());
            }
        }
        // Returns 0, the same status deleteItem gives for a completed item.
        return 0;
    }
}
