/*
 * Forwards metadata bus messages, single and multiple-operation alike, to one
 * FolderChangeListener. A message is forwarded only when its source and table are the same
 * instances given to the constructor. Messages for other plugins or tables, and all other message
 * types, are ignored.
 */
package com.gallavio.client.controller;

import eventbus.BusListener;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.storage.Table;
import com.gallavio.util.bus.BusMessage;

public class MetadataChangeListener implements BusListener {

    private RefreshablePlugin plugin;
    private Table table;
    private FolderChangeListener listener;

    public MetadataChangeListener(Table table, RefreshablePlugin plugin) {
        this.table = table;
        this.plugin = plugin;
    }

    @Override
    public void onMessage(BusMessage message) {
        if (message instanceof MetadataBusMessage) {
            MetadataBusMessage msg = ((MetadataBusMessage)message);
            if (msg.getSource() == plugin && msg.getTable() == table) {
                // Read once into a local, so the listener that passed the null check is the one
                // called.
                FolderChangeListener currentListener = listener;
                if (currentListener != null) {
                    currentListener.onFoldersChanged();
                }
            }
        } else if (message instanceof MetadataMultipleOperationsBusMessage) {
            MetadataMultipleOperationsBusMessage msg = ((MetadataMultipleOperationsBusMessage)message);
            if (msg.getSource() == plugin && msg.getTable() == table) {
                FolderChangeListener currentListener = listener;
                if (currentListener != null) {
                    currentListener.onFoldersChanged();
                }
            }
        }
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    /**
     * Until a listener is set, or after null is set, matching messages are dropped.
     */
    public void setListener(FolderChangeListener listener) {
        this.listener = listener;
    }
}
