/*
 * Keeps three pieces of shared selection state: a set of Long ids and a LabelsSyncManager, each
 * created lazily on its getter's first call, and a NotificationController that is only returned
 * here, never created.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.LabelsSyncManager;

import java.util.HashSet;
import java.util.Set;

public class SelectionState {

    private Set<Long> sourceHolder;

    protected NotificationController localSet;
    protected LabelsSyncManager sourceState;

    public Set<Long> getLocalSet() {
        if (sourceHolder == null) {
            sourceHolder = new HashSet<Long>();
        }
        return sourceHolder;
    }

    public LabelsSyncManager getSourceHolder() {
        if (sourceState == null) {
            sourceState = new LabelsSyncManager();
        }
        return sourceState;
    }

    public NotificationController getSourceState() {
        return localSet;
    }
}
