package com.gallavio.client.storage;

import java.util.List;

/**
*
* Listen to modifications carried on the underlying table
*
*/
public interface TableListener {

    /**
     * The specified record has been updated by the storage facility.
     *
     * @param newRec
     */
    public void onUpdated(StorageRecord newRec);

    /**
     * A new record has been inserted into the table
     *
     * @param rec
     */
    public void onInserted(StorageRecord rec);

    /**
     * The record associated with such key has been deleted
     *
     * @param key
     */
    public void onDeleted(Object key);

    /**
     * Table has been cleared
     */
    public void onCleared();

    /**
     * A list of operations has been executed in a batch
     *
     * @param ops List of Table operations executed in batch
     */
    public void onBatchExecuted(List<Table.TableOperation> ops);


}
