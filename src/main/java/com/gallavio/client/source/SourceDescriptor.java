package com.gallavio.client.source;

import com.gallavio.client.storage.Table;

/**
 * Identifies a sync source and the table that holds its items.
 */
public interface SourceDescriptor {
	
	String getLocalParentIdColumn();
	String getLocalIdColumn();
	String getRemoteIdColumn();
	Table getTable();
}
