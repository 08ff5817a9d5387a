package com.gallavio.client.engine;

import com.gallavio.sync.SyncSource;
import com.gallavio.util.bus.BusMessage;

/**
 * Message about an illicit item
 */
public class IllicitItemMessage extends BusMessage {
    /**
     * The name of the item
     */
    protected String name;

    /**
     * Create an IllicitItemMessage message
     *
     * @param name The name of the offending item
     * @param syncItem  Ignored
     */
    public IllicitItemMessage(String name, SyncSource syncItem) {
        // Unlike InfectedItemMessage, this message keeps only the name and offers no getSyncItem
        // accessor.
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
