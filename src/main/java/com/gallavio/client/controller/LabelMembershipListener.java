/*
 * Bus listener that calls onFoldersChanged on the registered FolderChangeListener when a
 * LabelMembershipBusMessage arrives. It ignores other messages, and it does nothing when no
 * listener is set.
 */
package com.gallavio.client.controller;

import eventbus.BusListener;

import com.gallavio.client.source.LabelMembershipBusMessage;
import com.gallavio.util.bus.BusMessage;

public class LabelMembershipListener implements BusListener {

    /**
     * Set through setListener; it may be null or replaced at any time.
     */
    private FolderChangeListener listener;
    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public void onMessage(BusMessage msg) {
        if(!(msg instanceof LabelMembershipBusMessage)){
            return;
        }

        if(listener != null){
            listener.onFoldersChanged();
        }
    }

    public void setListener(FolderChangeListener listener) {
        this.listener = listener;
    }
}
