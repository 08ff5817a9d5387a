package com.gallavio.client.source;

import com.gallavio.client.storage.Table;

/**
 * A table of items and the names of its local id, remote id and local parent id columns.
 */
public interface SourceDescriptor {
	
	String getLocalParentIdColumn();
	String getLocalIdColumn();
	String getRemoteIdColumn();
	Table getTable();
}
