/*
 * Holds the state shared by per-item tasks: the item id and table, an optional sync source, a
 * volatile cancellation flag and a lock object. Subclasses define completion and whether the task
 * can run.
 */
package com.gallavio.client.engine;

import com.gallavio.client.storage.Table;
import com.gallavio.sync.SyncSource;

public abstract class ItemTask {

    protected Long itemId;
    protected Table table;
    protected SyncSource syncSource;
    /**
     * Volatile so that a cancellation set on one thread is seen by the thread running the task.
     */
    protected volatile boolean cancelled = false;
    protected final Object lock = new Object();

    public ItemTask(Long itemId, Table table) {
        this.itemId = itemId;
        this.table = table;
    }

    public Long getItemId() {
        return itemId;
    }

    public Table getTable() {
        return table;
    }

    public SyncSource getSyncSource() {
        return syncSource;
    }

    public void setSyncSource(SyncSource syncSource) {
        this.syncSource = syncSource;
    }

    public abstract boolean isCompleted();
    public abstract boolean canRun();
}
