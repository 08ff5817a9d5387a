package com.gallavio.client.storage;

import java.io.Closeable;

/**
 * Storage-agnostic collection of values, analog to an iterator
 * 
 *
 */
public interface RecordCursor extends Closeable {

    /**
     * Allow enumeration-like retrieval of values
     */
    public boolean hasMoreElements();

    /**
     * Allow enumeration-like retrieval of values
     */
    public StorageRecord nextElement();

    /**
     * Returns the number of values in this collection
     */
    public int getCount();


    /**
     * Declared without a checked exception, so callers can close in finally without their own
     * try/catch.
     */
    @Override
    public void close() ;
}
