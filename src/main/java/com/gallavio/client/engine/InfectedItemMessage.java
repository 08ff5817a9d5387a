package com.gallavio.client.engine;

import com.gallavio.sync.SyncSource;
import com.gallavio.util.bus.BusMessage;

/**
 * Message about an infected item
 */
public class InfectedItemMessage extends BusMessage {
    /**
     * The infected entity
     */
    protected String name;

    /**
     * The sync item of the infected entity
     */

    protected SyncSource syncItem;

    /**
     * Create an Infected-message
     *
     * @param name The name of the entity
     * @param syncItem  The sync item of the entity
     */
    public InfectedItemMessage(String name, SyncSource syncItem) {
        // Values are stored as given, null included. Both fields are protected and non-final, so
        // subclasses may reassign them.
        this.name = name;
        this.syncItem = syncItem;
    }

    public String getName() {
        return name;
    }

    public SyncSource getSyncItem() {
        return syncItem;
    }
}
