package com.gallavio.client.source;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;

/**
 * Receives tuple-level changes and whole-table resets.
 */
public interface TableChangeListener {
	/**
	 * Invoked when a change is performed on one of the table tuples
	 */
	void notifyTupleChanged(StorageRecord record, Table table);

	/**
	 * Invoked when the table is removed and recreated
	 */
	void notifyTableReset();
}
