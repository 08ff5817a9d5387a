/*
 * Turns storage table events into messages on the global event bus, one message per inserted,
 * updated or deleted record, and one for a cleared table. createMessage and getLogTag throw in
 * this class, so a subclass must override both for any event to be delivered.
 */
package com.gallavio.client.source;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.Table.TableOperation;
import com.gallavio.client.storage.TableListener;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.Log;
import eventbus.GlobalEventBus;

import java.util.Iterator;
import java.util.List;

import app.sync.refresh.RefreshablePlugin;

public class TableBusNotifier implements TableListener {
	
	protected RefreshablePlugin context;
	protected Table table;
	
	public TableBusNotifier(RefreshablePlugin context, Table table) {
		this.context = context;
		this.table   = table;
	}
	
	/**
	 * Operation code 2, with the key but no record.
	 */
	@Override
	public void onDeleted(Object key) {
		if(Log.isLoggable(3)) Log.trace(getLogTag(), "Tuple deleted");
		GlobalEventBus.sendMessage( (BusMessage) createMessage(context, table, 2, null, key) );
	}
	
	/**
	 * Operation code 3, with neither a record nor a key.
	 */
	@Override
	public void onCleared() {
		if(Log.isLoggable(3)) Log.trace(getLogTag(), "Table reset");
		GlobalEventBus.sendMessage( (BusMessage) createMessage(context, table, 3, null, null) );		
	}
	
	@Override
	public void onBatchExecuted(List<TableOperation> tableOperations) {
		TableOperation tableOperation = null;
		for (Iterator<TableOperation> iterator = tableOperations.iterator(); iterator.hasNext();) {
			tableOperation = iterator.next();
			// 0 = insert, 1 = update, 2 = delete
			switch (tableOperation.getType()) {
			case 2:
				onDeleted(tableOperation.getKey());
				break;
			case 0:
				onInserted(tableOperation.getRecord());
				break;
			case 1:
				onUpdated(tableOperation.getRecord());
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onInserted(StorageRecord tuple) {
		if(Log.isLoggable(3)) Log.trace(getLogTag(), "Tuple inserted");
		// The cast needs the SourceMarker returned by createMessage to also be a BusMessage.
		// Otherwise a ClassCastException is thrown here.
		GlobalEventBus.sendMessage( (BusMessage) createMessage(context, table, 0, tuple, null) );
	}

	@Override
	public void onUpdated(StorageRecord tuple) {
		if(Log.isLoggable(3)) Log.trace(getLogTag(), "Tuple updated");
		GlobalEventBus.sendMessage( (BusMessage) createMessage(context, table, 1, tuple, null) );		
	}
	
	/**
	 * Throws unless overridden.
	 */
	protected SourceMarker createMessage(RefreshablePlugin context, Table table, int operation, StorageRecord tuple, Object key) {
		throw new NullPointerException();		
	}
	
	/**
	 * Only called when trace logging (level 3) is enabled, but it still throws unless overridden.
	 */
	protected String getLogTag() {
		throw new NullPointerException();
	}
	
}
