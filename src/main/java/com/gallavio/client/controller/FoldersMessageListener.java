/*
 * Forwards FoldersBusMessage arrivals from the event bus to one settable FolderChangeListener and
 * ignores every other message; isPersistent returns true.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.FoldersBusMessage;
import com.gallavio.util.bus.BusMessage;

import eventbus.BusListener;

public class FoldersMessageListener implements BusListener {

    private FolderChangeListener listener;

    public FoldersMessageListener() {
    }

    @Override
    public void onBusMessage(BusMessage message) {
        if (!(message instanceof FoldersBusMessage)) {
            return;
        }
        // Read once into a local so a concurrent setListener(null) cannot clear it between the
        // check and the call.
        FolderChangeListener currentListener = this.listener;
        if (currentListener != null) {
            currentListener.onFoldersChanged();
        }
    }

    public void setListener(FolderChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isPersistent() {
        return true;
    }
}
