/*
 * Keeps a local table of external services fetched from the server and answers lookups from it.
 * Refreshes fetch through ExternalServiceHandler on a new thread and write rows with
 * ExternalServiceConverter, reporting progress through Callback or through a Completable that
 * completes on both success and failure. Single services are upserted by name, with
 * findRecordByName deciding between update and insert. Each operation opens the shared table and
 * closes it in a finally block, and only a full refresh holds the class-wide lock.
 */
package com.gallavio.client.services;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.ExtendableTable;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.LogUtils;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

import java.io.IOException;
import java.util.Vector;

import services.ExternalService;

import app.platform.ServiceLocator;

/**
 * Storage for external services
 */

public class ExternalServicesStore {
	
	/**
	 * Names must stay index-aligned with columnsTypes, 26 entries each; ExternalServiceConverter
	 * reads and writes the columns by these names.
	 */
	private static final String[] columns             = {"_id", "name", "display_name", "account_name", "authUrl", "authType", 
	    													"last_used_album_id", "last_used_album_name", "last_used_album_privacy",
	    													"has_albums", "has_privacy", "supports_recipients", "supports_export_multiple", 
	    													"authorized",
	    													"item_attributes", "item_privacy_types", "last_used_item_privacy_type",
	    													"item_sources", "api_key", "connection_error", "import_sources", "import_status",
	    													"album_privacy", "album_attributes", "last_import_date", "available"};
	    /**
	     * Entry i gives the type of columns[i]; the 1s fall exactly on _id and the columns the
	     * converter writes with putLong, the 0s on those it writes with putString.
	     */
	    private static final int []    columnsTypes       = {1, 0, 0, 0, 0, 0,
	    													 0, 0, 0,
	    													 1, 1, 1, 1,
	    													 1, 0, 0, 0,
	    													 0, 0, 1, 0,
	    													 0, 0, 0, 1, 1};
	    
		protected Table table = null;
		
		/**
		 * Static, so it serialises full refreshes across every store instance; no other method
		 * takes it.
		 */
		private static final Object lock = new Object();
		
		private Controller controller;
		
		/**
		 * Public constructor
		 */
		public ExternalServicesStore(Controller c) {
			controller = c;
			// Each method below calls table.open and table.close around its own work.
			table = ServiceLocator.openSortedTable("external_services4", columns, columnsTypes, 0, true);
		}
	    
	    /**
	     * Callback to get the result of a refresh operation. It actually
	     * calls a callback to indicate the start of the operation and
	     * it calls the one for the completion when the operation is completed.
	     *
	     */
	    public interface Callback {
	        void onStart();
	        void onResult(boolean success);
	    }
	    
		/**
		 * Starts a new thread per call, so callback methods run on that thread, not on the
		 * caller's.
		 */
		public void refreshAsync(final Callback callback) {
			new Thread(new Runnable() {
				public void run() {
					refreshAll(callback);
				}
			}).start();
		}
		
		/**
		 * The Completable never signals an error: it completes once the background refresh
		 * reports, whatever the outcome, and subscribing returns before that work finishes.
		 */
		public Completable refreshCompletable() {
			return Completable.create(new CompletableOnSubscribe() {
				@Override
				public void subscribe(final CompletableEmitter emitter) throws Exception {
					refreshWithEmitter(emitter);
				}
			});
		}

		private void refreshWithEmitter(final CompletableEmitter emitter) throws Exception {
			refreshAsync(new Callback() {
				@Override
				public void onStart() {
					// nothing to do
				}

				@Override
				public void onResult(boolean success) {
					// Checking disposal first avoids signalling a subscriber that has already gone
					// away.
					if (!emitter.isDisposed()) {
						// in both success or failure, just complete observable
						emitter.onComplete();
					}
				}
			});
		}

		public void loadAsync(final String name, final Callback callback) {
			new Thread(loadTask(name, callback)).start();
		}

		private Runnable loadTask(final String name, final Callback callback) {
			return new Runnable() {
				public void run() {
					loadService(callback, name);
				}
			};
		}

		/**
		 * Fetches one service from the server and upserts it; only IOException is caught, so any
		 * other exception escapes the worker thread without onResult being called.
		 */
		private void loadService(Callback callback, String name) {
			try {
				if (callback != null) {
					callback.onStart();
				}
				ExternalService service = createHandler().getService(name);
				updateService(service);
				if (callback != null) {
					callback.onResult(true);
				}
			} catch (IOException e) {
				LogUtils.error("ExternalServices", () -> refreshFailureMessage(), e);
				if (callback != null) {
					callback.onResult(false);
				}
			}
		}

		private void refreshAll(Callback callback) {
			try {
				if (callback != null) {
					callback.onStart();
				}
				// The server list is fetched before clearCache, so a failed fetch leaves the
				// existing rows in place; the lock stops a second refresh from interleaving its
				// clear and inserts with this one.
				synchronized(lock) {
					Vector<ExternalService> services = createHandler().getServices();
					clearCache();
					for(ExternalService service : services) {
						// A null record forces an insert since the table was just cleared;
						// storeRecord logs its own failures, so onResult(true) is reported even if
						// some inserts fail.
						storeRecord(service, null, true);
					}
				}
				if (callback != null) {
					callback.onResult(true);
				}
			} catch (IOException e) {
				LogUtils.error("ExternalServices", () -> refreshCallbackErrorMessage(), e);
				if (callback != null) {
					callback.onResult(false);
				}
			}

		}
	    
	    public void clearCache() {
	    	try {
	            table.open();
	            table.clearTable();
	        } catch (IOException e) {
	            LogUtils.error("ExternalServices", () -> cacheLoadErrorMessage(), e);
	        } finally {
	            try {
	                table.close();
	            } catch (Exception e) { 
	            }
	        }     
	    }

		/**
		 * With an existing record, a fresh row carrying its key replaces it through update;
		 * otherwise a new row is inserted.
		 */
		private void storeRecord(ExternalService service, StorageRecord record, boolean sourcesEnabled) {
			try {
				table.open();
				if (record != null) {
					// Update
					StorageRecord newrecord = table.newRecordWithKey(record.getKey());
					ExternalServiceConverter.writeService(newrecord, service);
					table.update(newrecord);
				} else {
					// Insert
					StorageRecord newrecord = table.newRecord();
					ExternalServiceConverter.writeService(newrecord, service);
					table.insert(newrecord);
				}
			} catch (Exception e) {
				LogUtils.error("ExternalServices", () -> updateErrorMessage(), e);
			} finally {
				try {
					table.close();
				} catch (Exception e) { }
			}
		}

		public void storeService(ExternalService service) {
			storeServiceWithFlag(service, true);
		}

		public void storeServiceWithFlag(ExternalService service, boolean sourcesEnabled) {
			// The lookup and the write each open and close the table separately.
			storeRecord(service, findRecordByName(service.getName()), sourcesEnabled);
		}
		
		public void updateService(ExternalService service) {
			storeRecord(service, findRecordByName(service.getName()), true);
		}

		/**
		 * Adds the available column with default 1, so rows written before it existed read back as
		 * available through readBoolean. Returns false on any exception, and endTransaction runs
		 * in finally whether or not commit was reached; the cast throws ClassCastException before
		 * the try if the table is not an ExtendableTable.
		 */
		public boolean addAvailableColumn() {
			ExtendableTable table = (ExtendableTable) getTable();

			try {
				table.open();
				table.beginTransaction();
				table.addColumnWithDefault("available", "long", "1");
				table.commitTransaction();
			} catch (Exception e) {
				LogUtils.error("ExternalServices", () -> availableColumnErrorMessage(), e);
				return false;
			} finally {
				try {
					table.endTransaction();
				} catch (IOException e) { }
			}

			return true;
		}

		protected ExternalServiceHandler createHandler() {
			return new ExternalServiceHandler(controller);
		}

		public Vector<ExternalService> getAllServices() {
			Vector<ExternalService> ret = new Vector<ExternalService>();
			
			RecordCursor res = null;

			try {
				table.open();
				// Rows come from selectPage with the display_name column index and are converted
				// one by one; on IOException the services gathered so far are returned.
				res = table.selectPage(null, table.getColumnIndex("display_name"), true);

				if (res != null) {
					while (res.hasMoreElements()) {
						StorageRecord record = res.nextElement();
						ExternalService service = ExternalServiceConverter.fromRow(record);
						ret.add(service);
					}
				}

				return ret;
			} catch (IOException e) {
				LogUtils.error("ExternalServices", () -> loadServicesErrorMessage(), e);
			} finally {
				try {
					table.close();
				} catch (Exception ex) { }
				
				if (res != null) {
					try {
						res.close();
					} catch (Exception e) { 
					}
				}
			}
			return ret;
		}

		/**
		 * The open cursor is handed to the caller, who must close it; null when the select fails.
		 */
		public RecordCursor queryAll() {
			try {
				table.open();
				return table.selectAll();
			} catch (IOException e) {
				LogUtils.error("ExternalServices", () -> loadServicesFailedMessage(), e);
				return null;
			} finally {
				try {
					table.close();
				} catch (Exception ex) {
				}
			}
		}

		/**
		 * Fetches from the server without writing to the table; returns null on IOException.
		 */
		public ExternalService refreshService(String name) {
			try {
				ExternalService service = createHandler().getService(name);
				return service;
			} catch (IOException e) {
				LogUtils.error("ExternalServices", () -> refreshErrorMessage(), e);
				return null;
			}
		}
		
		/**
		 * Reads only the local table, so the result reflects the last refresh or store.
		 */
		public ExternalService getService(String name) {
			StorageRecord record = findRecordByName(name);
			if (record != null) {
				return ExternalServiceConverter.fromRow(record);
			}
			return null;
		}

		/**
		 * Returns the first row whose name matches, or null when none does or the select throws
		 * IOException.
		 */
		private StorageRecord findRecordByName(String name) {
			RecordCursor res = null;
			try {
				table.open();
				FilterCriteria criteria = table.newCriteria();
				criteria.addCondition(table.getColumnIndex("name"),  true, 0, name);
				res = table.select(criteria);
				if ((res != null) && (res.hasMoreElements())) {
					StorageRecord record = res.nextElement();
					return record;
				}
			} catch (IOException e) {
				LogUtils.error("ExternalServices", () -> loadErrorMessage(), e);
			} finally {
				try {
					table.close();
				} catch (Exception ex) { }
				
				if (res != null) {
					try {
						res.close();
					} catch (Exception ex) { }

				}
			}
			return null;
		}

		/**
		 * These helpers supply the fixed texts passed to LogUtils.error; three of them return the
		 * same refresh-failure text.
		 */
		private static String refreshErrorMessage() {
			return "Failed to refresh external service from server";
		}

		private static String loadErrorMessage() {
			return "Failed to load service";
		}

		private static String refreshCallbackErrorMessage() {
			return "Failed to refresh external service from server";
		}

		private static String cacheLoadErrorMessage() {
			return "Failed to load services cache";
		}

		private static String updateErrorMessage() {
			return "Failed to update service data";
		}

		private static String availableColumnErrorMessage() {
			return "Error adding 'available' column to external services table.";
		}

		private static String loadServicesErrorMessage() {
			return "Failed to load services";
		}

		private static String loadServicesFailedMessage() {
			return "Failed to load services";
		}

		private static String refreshFailureMessage() {
			return "Failed to refresh external service from server";
		}

		public Table getTable() {
			return table;
		}
}
