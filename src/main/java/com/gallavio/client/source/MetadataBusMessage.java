package com.gallavio.client.source;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.bus.BusMessage;

import app.sync.refresh.RefreshablePlugin;

/**
 * Carries a record, a key, or both. Whichever is missing is derived on first request and cached.
 */
public class MetadataBusMessage extends BusMessage implements SourceMarker {
    private Table table;
    private int operationType;
    private RefreshablePlugin source;

    private StorageRecord record;
    private Object key;

    public MetadataBusMessage(
            final Table table,
            final RefreshablePlugin source,
            final int operationType,
            final StorageRecord record,
            final Object key) {
        super();
        this.table = table;
        this.operationType = operationType;
        this.source = source;
        this.record = record;
        this.key = key;
    }

    public int getOperationType() {
        return operationType;
    }

    /**
     * When no key was given, it is taken from the record. With both null this throws
     * NullPointerException.
     */
    public Object getKey() {
        if (this.key == null) {
            this.key = record.getId();
        }
        return this.key;
    }

    /**
     * @return The plugin the changes refer to.
     */
    public RefreshablePlugin getSource() {
        return source;
    }

    public Table getTable() {
        return table;
    }

    /**
     * Returns the record associated with this message.
     * Try to avoid, if possible, to call this method since it performs a
     * DB access to retrieve the record.
     * @return the value of record
     */
    public StorageRecord getRecord() {
        // The lookup result is cached. If the lookup finds nothing, record stays null and the next
        // call queries again.
        if (this.record == null) {
            this.record = MediaMetadataUtils.getItemByKey(key, table);
        }
        return record;
    }
}
