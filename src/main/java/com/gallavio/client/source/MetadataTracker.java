package com.gallavio.client.source;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.client.ChangeListener;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.sync.client.TrackerException;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Tracker that reports the changes recorded in the metadata table
 * (new, updated and deleted items) and updates the state of the items
 * once they have been synchronized.
 */
public class MetadataTracker implements ChangesTracker {

    /**
     * Stores the "dirty", "synchronized" and "deleted" flags read by computeChanges and written by
     * removeItem.
     */
    protected Table metadataTable;
    protected Table dataSourceTable;
    /**
     * These vectors are null outside begin/end. The count getters then return 0 and the item
     * getters return null.
     */
    protected Vector newItems;
    protected Vector updatedItems;
    protected Vector deletedItems;

    
    public MetadataTracker(Table metadataTable, Table dataSourceTable) {
        this.metadataTable = metadataTable;
        this.dataSourceTable = dataSourceTable;
    }

    /**
     * The listener is ignored. Changes are read from the metadata table in begin, not pushed as
     * they happen.
     */
    @Override
    public void setListener(ChangeListener changeListener) {
    }

    /**
     * Reads the dirty rows of the metadata table and sorts them into
     * new, updated and deleted items
     */
    private void computeChanges() {
        // Precondition: begin must have created the three vectors first, because this method
        // appends to them without a null check.
        RecordCursor cursor = null;
        try {
            metadataTable.open();
            int dirtyColumnIndex = metadataTable.getColumnIndex("dirty");
            int dirtyContentColumnIndex = metadataTable.getColumnIndex("dirty_content");

            FilterCriteria select = metadataTable.newCriteria();
            // Only rows flagged dirty are read, so rows cleared by removeItem do not come back in
            // the next sync.
            select.addCondition(dirtyColumnIndex, false, 0, 1);

            select.setColumns(new String[] {"id",
                                            "dirty",
                                            "dirty_content",
                                            "deleted",
                                            "synchronized"});

            cursor = metadataTable.select(select);

            while (cursor.hasMoreElements()) {
                StorageRecord record = cursor.nextElement();
                Long id = record.getLong(record.getColumnIndex("id"));

                int deletedColumnIndex = record.getColumnIndex("deleted");
                int synchronizedColumnIndex = record.getColumnIndex("synchronized");

                long deletedValue = record.getLong(deletedColumnIndex);
                long synchronizedValue = record.getLong(synchronizedColumnIndex);
                
                // The deleted flag takes precedence. A deleted row is reported only as deleted,
                // even if it was never synchronized.
                if(deletedValue == 1) {
                    if(Log.isLoggable(2)) {
                        Log.debug("MediaTracker", "Found a deleted item with id: " + id);    
                    }
                    // Ids are stored as strings because sync keys are strings. removeItem parses
                    // them back with Long.parseLong.
                    deletedItems.addElement(id.toString());
                } else {
                    // A row that was never synchronized is new. Any other dirty row counts as
                    // updated.
                    if(synchronizedValue == 0) {
                        if(Log.isLoggable(2)) {
                            Log.debug("MediaTracker", "Found a new item with id: " + id);    
                        }
                        newItems.addElement(id.toString());
                    } else {
                        if(Log.isLoggable(2)) {
                            Log.debug("MediaTracker", "Found an updated item with id: " + id);    
                        }
                        updatedItems.addElement(id.toString());
                    }
                }
            }
        } catch (IOException ex) {
            Log.error("MediaTracker", "Error in computing changes", ex);
            // The finally block still runs, so the cursor and table are closed before the
            // TrackerException reaches the caller.
            throw new TrackerException(ex.getMessage());
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
            try {
                // If close throws here, its TrackerException replaces any exception already
                // propagating from the try block.
                metadataTable.close();
            } catch (IOException ex) {
                Log.error("MediaTracker", "Cannot close metadata table", ex);
                throw new TrackerException(ex.getMessage());
            }
        }
    }

    /**
     * Checks if there are items (both meta-data and content) which need to be synced
     */
    @Override
    public boolean hasPendingChanges() {
        // Two queries are needed: dirty rows whose upload_content_status is 1, then dirty rows
        // whose upload_content_status is 3. The result is true if either query returns a row.
        try {
            metadataTable.open();

            RecordCursor cursor = null;

            int dirtyColumnIndex = metadataTable.getColumnIndex("dirty");
            int downloadContentStatusColumnIndex = metadataTable.getColumnIndex("upload_content_status");
            
            FilterCriteria select = metadataTable.newCriteria();
            select.addCondition(dirtyColumnIndex, false, 0, 1);
            select.addCondition(downloadContentStatusColumnIndex, false, 0, 1L);
            
            select.setColumns(new String[] {"id",
                                            "dirty",
                                            "upload_content_status"});

            try {
                cursor = metadataTable.select(select);
                boolean hasPendingChanges = cursor.hasMoreElements();
                // If the first query finds a row, the method returns here and the second query
                // never runs.
                if(hasPendingChanges) {
                    return hasPendingChanges;
                }

            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }

            select = metadataTable.newCriteria();
            select.addCondition(dirtyColumnIndex, false, 0, 1);
            select.addCondition(downloadContentStatusColumnIndex, false, 0, 3L);

            select.setColumns(new String[] {"id",
                                            "dirty",
                                            "upload_content_status"});

            cursor = metadataTable.select(select);
            boolean hasPendingChanges = cursor.hasMoreElements();
            cursor.close();
            return hasPendingChanges;

        } catch (IOException ex) {
            Log.error("MediaTracker", "Cannot retrieve changes", ex);
            // A read error is only logged and reported as "no pending changes"; it is not thrown.
            return false;
        } finally {
            try {
                // Unlike the other methods, a failure to close is only logged here.
                metadataTable.close();
            } catch (IOException ex) {
                Log.error("MediaTracker", "Cannot close metadata table", ex);
            }
        }
    }

    /**
     * Reset the META-DATA associated to local items
     *
     * @throws TrackerException if an error occurs while resetting the tracker state
     */
    @Override
    public void resetMetadata() throws TrackerException {
        try {
            metadataTable.open();
            // Removes every row, so all dirty and synchronized state is lost for every item.
            metadataTable.clearTable();
        } catch (IOException ex) {
            Log.error("MediaTracker", "Cannot reset metadata table", ex);
            throw new TrackerException( ex.toString());
        } finally {
            try {
                metadataTable.close();
            } catch (IOException ex) {
                Log.error("MediaTracker", "Cannot close metadata table", ex);
                throw new TrackerException(ex.getMessage());
            }
        }
    }

    /**
     * Get the number of deleted items
     *
     * @return the number of deleted items
     * @throws TrackerException if an error occurs while getting the count
     */
    @Override
    public int getDeletedCount() throws TrackerException {
        if (deletedItems != null) {
            return deletedItems.size();
        }
        return 0;
    }
    
    /**
     * Returns the keys of the deleted items as an Enumeration.
     * It returns null if tracking has not begun.
     *
     * @return an Enumeration of item keys
     * @throws TrackerException
     */
    @Override
    public Enumeration getDeletedItems() throws TrackerException {
        if (Log.isLoggable(3)) {
            Log.trace("MediaTracker", "getDeletedItems");
        }
        if (deletedItems != null) {
            return deletedItems.elements();
        }
        return null;
    }

    /**
     * Returns the keys of the updated items as an Enumeration.
     * It returns null if tracking has not begun.
     *
     * @return an Enumeration of item keys
     * @throws TrackerException
     */
    @Override
    public Enumeration getUpdatedItems() throws TrackerException {
        if (Log.isLoggable(3)) {
            Log.trace("MediaTracker", "getUpdatedItems");
        }
        if (updatedItems != null) {
            return updatedItems.elements();
        }
        return null;
    }

    /**
     * Ends a synchronization
     */
    @Override
    public void end() throws TrackerException {
        if (Log.isLoggable(3)) {
            Log.trace("MediaTracker", "end");
        }
        // Clean up data
        newItems     = null;
        // Dropping the vectors makes the counts 0 and the getters return null until the next
        // begin.
        updatedItems = null;
        deletedItems = null;
    }

    /**
     * Get the number of new items
     *
     * @return the number of new items
     * @throws TrackerException if an error occurs while getting the count
     */
    @Override
    public int getNewCount() throws TrackerException {
        if (newItems != null) {
            return newItems.size();
        }
        return 0;
    }

    /**
     * Returns the keys of the new items, or null if tracking has not begun
     *
     * @throws TrackerException
     */
    @Override
    public Enumeration getNewItems() throws TrackerException {
        if (Log.isLoggable(3)) {
            Log.trace("MediaTracker", "getNewItems");
        }
        if (newItems != null) {
            return newItems.elements();
        }
        return null;
    }

    /**
     * Get the number of updated items
     *
     * @return the number of updated items
     * @throws TrackerException if an error occurs while getting the count
     */
    @Override
    public int getUpdatedCount() throws TrackerException {
        if (updatedItems != null) {
            return updatedItems.size();
        }
        return 0;
    }

    /**
     * To be invoked when the synchronization is about to start.
     */
    @Override
    public void begin(int syncMode) throws TrackerException {
        if (Log.isLoggable(3)) {
            Log.trace("MediaTracker", "begin");
        }
        newItems     = new Vector();
        updatedItems = new Vector();
        deletedItems = new Vector();
        // If this throws, the vectors keep whatever rows were added before the failure.
        computeChanges();
    }

    /**
     * Updates the metadata table for an item that has been synchronized
     *
     * @param state the synchronized item
     * @return false if the item state is not handled
     */
    @Override
    public boolean removeItem(SyncItem state)
        throws TrackerException {

        if (Log.isLoggable(3)) {
            Log.trace("MediaTracker", "removeItem state: " + state.getState() + ", key: " + state.getKey());
        }

        boolean result = true;

        try {
            metadataTable.open();

            long key = 0;

            try {
                // Keys are the id strings produced by computeChanges. A key that is not a number
                // becomes a TrackerException, which the outer catch wraps again.
                key = Long.parseLong(state.getKey());
            } catch(Exception e) {
                Log.error("MediaTracker", "Item key is not a long number as expected", e);
                throw new TrackerException(e.toString());
            }

            char status = state.getState();
            switch (status) {
                case 'N':
                case 'U':
                    // New and updated items end the same way. Once marked synchronized and not
                    // dirty, they are skipped by the next computeChanges, and a later change to
                    // them is reported as an update.
                    StorageRecord record = this.metadataTable.newRecordForKey(key);
                    int synchronizedColumnIndex = metadataTable.getColumnIndex("synchronized");
                    record.setLong(synchronizedColumnIndex, 1L);

                    int dirtyColumnIndex = metadataTable.getColumnIndex("dirty");
                    record.setLong(dirtyColumnIndex, 0L);
                    
                    metadataTable.update(record);
                    break;

                case 'D':
                    // Deletion is delegated to MediaMetadataUtils, which receives both the
                    // metadata table and the data source table.
                    MediaMetadataUtils.removeItemById(key, metadataTable, dataSourceTable);
                    break;

                default:
                    // Any other state leaves the table untouched and is reported by returning
                    // false.
                    result = false;
                    break;
            }
        } catch (Exception ex) {
            Log.error("MediaTracker", "Cannot remove item", ex);
            throw new TrackerException(ex.toString());
        } finally {
            try {
                metadataTable.close();
            } catch (IOException ex) {
                Log.error("MediaTracker", "Cannot close metadata table", ex);
                throw new TrackerException(ex.getMessage());
            }
        }
        return result;
    }
}
