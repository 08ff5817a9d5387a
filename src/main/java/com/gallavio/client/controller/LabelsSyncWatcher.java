/*
 * Refreshes a RefreshView when rows of the labels table are updated or a batch runs on it;
 * inserts, deletes and clears do not trigger a refresh. setEventListener registers the table
 * listener and destroy removes it.
 */
package com.gallavio.client.controller;

import app.screen.RefreshView;

import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableListener;

import java.util.List;

public class LabelsSyncWatcher implements DestroyableListener {

    private Labels labels;
    private LabelsChangeListener labelsListener;
    private RefreshView view;

    /**
     * Package-private; other callers use create(), which takes the labels from the Controller
     * singleton.
     */
    LabelsSyncWatcher(Labels labels) {
        this.labels = labels;
    }

    public static LabelsSyncWatcher create() {
        Labels labels = Controller.getInstance().getLabels();
        return new LabelsSyncWatcher(labels);
    }

    @Override
    public void setEventListener(RefreshView view) {
        // Each call registers a new listener, and destroy removes only the last one registered.
        this.view = view;
        labelsListener = new LabelsChangeListener();
        labels.getLabelsTable().addListener(labelsListener);
    }

    @Override
    public void destroy() {
        labels.getLabelsTable().removeListener(labelsListener);
    }

    private class LabelsChangeListener implements TableListener {
        @Override
        public void onInserted(StorageRecord storageRecord) {}

        @Override
        public void onUpdated(StorageRecord storageRecord) {
            view.refresh();
        }

        @Override
        public void onDeleted(Object o) {
        }

        @Override
        public void onCleared() {
        }

        @Override
        public void onBatchExecuted(List<Table.TableOperation> list) {
            view.refresh();
        }
    }

}
