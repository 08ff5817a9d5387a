/*
 * Base bus message for a task on an ItemTask. Type and item are fixed at construction, and the
 * result code and local id are set later. Type 1 counts as download and type 3 as upload.
 */
package com.gallavio.client.engine;

import com.gallavio.sync.SyncSource;
import com.gallavio.util.bus.BusMessage;

/**
 * Base message for a task on an item
 */
public abstract class ItemTaskMessage extends BusMessage {

    /**
     * Defaults to 0, which isFailed counts as failed (0 is neither -1 nor 1004) until
     * setResultCode runs.
     */
    protected int resultCode;

    protected Long localId;

    private ItemTask item;

    private int taskType;

    public ItemTaskMessage(int type, ItemTask item) {
        taskType = type;
        this.item = item;
    }

    public void setSyncItem(SyncSource si) {
    }

    public int getResultCode() {
        return resultCode;
    }

    public Long getLocalId() {
        return localId;
    }


    public ItemTask getItem() {
        return item;
    }

    public int getTaskType() {
        return taskType;
    }

    /**
     * This and the other item-based checks call through getItem, so they throw if the message was
     * built with a null item.
     */
    public SyncSource getSyncItem() {
        return getItem().getSyncSource();
    }

    public boolean isItemReady() {
        return getItem().isCompleted();
    }

    public boolean isUploadType() {
        return getTaskType() == 3;
    }

    public boolean hasItemFlag() {
        return getItem().canRun();
    }

    public boolean isDownloadType() {
        return getTaskType() == 1;
    }

    /**
     * -1 is the result of a completed task and 1004 the one of a cancelled task.
     */
    public boolean isCancelled() {
        return resultCode == 1004;
    }

    public boolean isFailed() {
        return resultCode != -1 && resultCode != 1004;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }
}
