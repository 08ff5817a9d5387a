/*
 * Implements RecordCursor as a cursor with no records: zero count, no more elements, null from
 * nextElement, and close does nothing.
 */
package com.gallavio.client.controller;

import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.StorageRecord;

public class EmptyStorageCursor implements RecordCursor {

    @Override
    public void close() {
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public boolean hasMoreElements() {
        return false;
    }

    @Override
    public StorageRecord nextElement() {
        return null;
    }
}
