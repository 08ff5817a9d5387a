/*
 * A storage record that also returns its schema typed as the contacts TableSchema, rather than the
 * base storage schema.
 */
package com.gallavio.contacts.storage;

import com.gallavio.client.storage.StorageRecord;

/**
 * One row of a contacts table.
 */
public class ContactRow extends StorageRecord {

    private final TableSchema schema;

    public ContactRow(TableSchema schema) {
        super(schema);
        this.schema = schema;
    }

    public TableSchema getSchema() {
        return schema;
    }
}
