package com.gallavio.client.source;

import com.gallavio.client.storage.Table;
import com.gallavio.util.bus.BusMessage;

import java.util.List;

import app.sync.refresh.RefreshablePlugin;

/**
 * This message groups several metadata messages into one.
 */
public class MetadataMultipleOperationsBusMessage extends BusMessage {

    private Table table;
    private RefreshablePlugin source;

    private List<MetadataBusMessage> messages;

    /**
     * The list is stored as given, not copied. Table and source describe the whole batch, and each
     * grouped message also carries its own.
     */
    public MetadataMultipleOperationsBusMessage(
            final Table table,
            final RefreshablePlugin source,
            final List<MetadataBusMessage> messages) {
        super();
        this.table = table;
        this.source = source;
        this.messages = messages;
    }

    /**
     * @return The list of messages to handle in bulk
     */
    public List<MetadataBusMessage> getMessages() {
        return messages;
    }

    /**
     * @return The source changed by the operations
     */
    public RefreshablePlugin getSource() {
        return source;
    }

    /**
     * @return The storage table involved in the changes.
     */
    public Table getTable() {
        return table;
    }

}
