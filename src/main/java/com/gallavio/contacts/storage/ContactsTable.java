package com.gallavio.contacts.storage;

import com.gallavio.util.LogUtils;

import java.io.IOException;
import java.util.Vector;

/**
 * A table in the database. Fields can be strings or long numbers.
 * Queries:
 * - all rows of the table
 * - all rows of the table, filtered by a selection
 */
public abstract class ContactsTable {

    /// data of the table
    protected TableSchema schema;

    /**
     * Observers are told of changes only after the storage call returns without throwing.
     */
    private Vector<TableObserver> observers = new Vector<TableObserver>();

    /**
     * Constructs a contacts table schema without indexes.
     *
     * @param name the name of the table
     * @param fieldNames The names of the fields that can be stored in the table.
     * @param fieldTypes the storage type for each field in the table.
     * The array is parallel to 'fieldNames'.
     * @param keyIndex index of the key field in the fieldNames field
     */
    public ContactsTable(String name, String[] fieldNames, int[] fieldTypes,
            int keyIndex, boolean noDuplicates) {
       // With null index flags no field is marked unique.
       this(name, fieldNames, fieldTypes, null, keyIndex, noDuplicates);
    }

    /**
     * Constructs a contacts table schema
     *
     * @param name the name of the table
     * @param fieldNames The names of the fields that can be stored in the table.
     * @param fieldTypes The storage type for each field in the table.
     * The array is parallel to 'fieldNames'.
     * @param indexes index flags parallel to 'fieldNames', or null if no
     * indexes are set.
     * @param key column of the database where the primary key will be created.
     */
    public ContactsTable(String name, String[] fieldNames, int[] fieldTypes,
            int[] indexes, int key, boolean noDuplicates) {
        schema = new TableSchema(name, fieldNames, fieldTypes, indexes, key, noDuplicates);
    }

    /**
     * Returns true if the given type is an integer type.
     * @param type The index of the type
     * @return true if it is an integer type
     */
    static public boolean isIntegerType(int type) {
        // Only type 1 is an integer type; any unknown code is neither integer nor text.
        switch (type) {
            case 1:
                return true;

            case 0:
            case 2:
            default:
                return false;
        }
    }

    /**
     * Returns true if the given type is a text type.
     * @param type The index of the type
     * @return true if it is a text type
     */
    static public boolean isTextType(int type) {
        // Types 0 and 2 are both text; an unknown code returns false here and in isIntegerType.
        switch (type) {
            case 0:
            case 2:
                return true;
            case 1:
                return false;
            default:
                return false;
        }
    }

    /** Commit a transaction. */
    public abstract void commit() throws IOException;


    /** Rollback a transaction. */
    public abstract void reset() throws IOException;

    /** Temporarily store all changes to the database without actually committing them. */
    @Deprecated
    public abstract void flush() throws IOException;

    /**
     * Inserts a new row into the table, if its constraints are respected.
     * @param row The row to be inserted. Must be of the same type as
     * the table schema
     * @param notifyObservers true if the table has to notify the observers,
     * false otherwise
     * @throws ConstraintViolationException If the constraints of the table
     * were violated, preventing the insert.
     * @throws IOException If a fatal error occurs accessing the data
     * source
     */
    public void insertRow(ContactRow row, boolean notifyObservers)
        throws IOException, ConstraintViolationException {
        // The row is stored before observers run, so a failed insert notifies nobody.
        doInsert(row);
        if (notifyObservers) {
            // Observer errors are logged and swallowed, so they never fail or undo the insert. One
            // throwing observer stops the loop, and later observers are not told.
            try {
                for (TableObserver observer : observers) {
                    observer.rowInserted(row);
                }
            } catch (Throwable t) {
                LogUtils.error("ContactsTable", "Failed to notify observers", t);
            }
        }
    }

    /**
     * Inserts a new row into the table, if its constraints are respected.
     * @param row The row to be inserted. Must be of the same type as
     * the table schema
     * @throws ConstraintViolationException If the constraints of the table
     * were violated, preventing the insert.
     * @throws IOException If a fatal error occurs accessing the data
     * source
     */
    protected abstract void doInsert(ContactRow row)
        throws IOException, ConstraintViolationException;

    /**
     * Update a row into the table, if its constraints are respected.
     * @param row The row to update.
     * @param notifyObservers true if the table has to notify the observers,
     * false otherwise
     * @throws ConstraintViolationException If the constraints of the table
     * were violated, preventing the update.
     * @throws IOException If a fatal error occurs accessing the data
     * source
     */
    public void updateRow(ContactRow row, boolean notifyObservers)
        throws IOException, ConstraintViolationException {
        // As with insert, observers run only after a successful update and cannot make it fail.
        doUpdate(row);
        if (notifyObservers) {
            try {
                for (TableObserver observer : observers) {
                    observer.rowUpdated(row);
                }
            } catch (Throwable t) {
                LogUtils.error("ContactsTable", "Failed to notify observers", t);
            }
        }
    }

    /**
     * Update a row into the table, if its constraints are respected.
     * @param row The row to update.
     * @throws ConstraintViolationException If the constraints of the table
     * were violated, preventing the update.
     * @throws IOException If a fatal error occurs accessing the data
     * source
     */
    protected abstract void doUpdate(ContactRow row)
        throws IOException, ConstraintViolationException;

    /**
     * Deletes a row from the table.
     * @param key The primary key of the row to delete.
     * @param notifyObservers true if the table has to notify the observers,
     * false otherwise
     * @throws IOException If a fatal error occurs accessing the data
     * source
     */
    public void deleteRow(Object key, boolean notifyObservers) throws IOException {
        // Observers receive only the key, not the deleted row.
        doDelete(key);
        if (notifyObservers) {
            try {
                for (TableObserver observer : observers) {
                    observer.rowDeleted(key);
                }
            } catch (Throwable t) {
                LogUtils.error("ContactsTable", "Failed to notify observers", t);
            }
        }
    }

    /**
     * Deletes a row from the table.
     * @param key The primary key of the row to delete.
     * @throws IOException If a fatal error occurs accessing the data
     * source
     */
    protected abstract void doDelete(Object key) throws IOException;

    /**
     * Deletes all rows from the table.
     * Notifies observers.
     * @throws IOException If a fatal error occurs accessing the data
     * source
     */
    public void deleteAll() throws IOException {
        // Unlike the single-row methods, this always notifies observers, with no flag to turn that
        // off.
        doDeleteAll();
        try {
            for (TableObserver observer : observers) {
                observer.tableCleared();
            }
        } catch (Throwable t) {
            LogUtils.error("ContactsTable", "Failed to notify observers", t);
        }
    }

    /**
     * Deletes all rows from the table.
     * @throws IOException If a fatal error occurs accessing the data
     * source
     */
    protected abstract void doDeleteAll() throws IOException;

    /**
     * Creates a row for the schema of this table
     * @param key the primary key of the row, or null
     * @return a row for the schema of this table
     */
    public ContactRow createRow(Object key) {
        // A null key leaves the key field unset; any other key is stored at the schema's key
        // index.
        ContactRow row = new ContactRow(getSchema());
        if (key != null) {
            row.put(getKeyIndex(), key);
        }
        return row;
    }

    /**
     * @return the number of fields in this table.
     */
    public int getFieldCount() {
        return schema.getFieldCount();
    }

    /**
     * Returns the position of the field identified by the given name
     *
     * @param fieldName the name of the field
     * @return the position of the field identified by the given name
     */
    public int getFieldIndex(String fieldName) {
        return schema.getFieldIndex(fieldName);
    }

    /**
     * Returns the name of the field at the given position in the table.
     * @param position the position of the field in the table.
     * @return the name of the field at the given position in the table.
     */
    public String getFieldName(int position) {
        return schema.getFieldName(position);
    }

    /**
     * Returns the storage type for the given position in the table.
     * @param position the position of the field in the table.
     * @return the storage type of the field at the given position in the table.
     */
    public int getFieldType(int position) {
        return schema.getFieldType(position);
    }

    /**
     * Returns the index flags of the fields (parallel to fieldNames)
     * @return the index flags of the fields (parallel to fieldNames)
     */
    public int[] getIndexFlags() {
        return schema.getIndexFlags();
    }

    /**
     * @return the index of the key field
     */
    public int getKeyIndex() {
        return schema.getKeyIndex();
    }

    /**
     * Returns the name associated with this table.
     * @return the table name
     */
    public String getTableName() {
        return schema.getTableName();
    }

    /**
     * Queries the values for all columns of all rows of the table.
     * @return an enumeration with all the rows in the table.
     * @throws IOException If a fatal error occurs accessing the data
     * source
     */
    public RowEnumeration queryAll() throws IOException {
        // A null filter, a limit of -1 and forward order return every row.
        return queryFiltered(null, -1, false);
    }

    /**
     * Queries the values for all columns of all rows that match the filter.
     * @param filter the query filter, or null
     * @param limit maximum number of entries to return. If -1 all elements are returned.
     * @param startFromLast if true the result starts from the last element of the
     * selection
     * @return an enumeration with all the rows in the table that match
     * the search criteria.
     * @throws IOException If a fatal error occurs accessing the data
     * source
     */
    public RowEnumeration queryFiltered(QueryFilter filter, int limit, boolean startFromLast) throws IOException {
        // Passes -1 as resultSorting and false for distinct.
        return queryImpl(filter, limit, startFromLast, -1, false);
    }

    /**
     * Queries the values for all columns of all rows that match the filter.
     * @param filter the query filter, or null
     * @param limit maximum number of entries to return. If -1 all elements are returned.
     * @param startFromLast if true the result starts from the last element of the
     * selection
     * @return an enumeration with all the rows in the table that match
     * the search criteria.
     * @throws IOException If a fatal error occurs accessing the data
     * source
     */
    public abstract RowEnumeration queryImpl(QueryFilter filter,
            int limit, boolean startFromLast, int resultSorting, boolean distinct)
        throws IOException;

    /**
     * @return the schema for this table
     */
    public TableSchema getSchema(){
        return schema;
    }

    /**
     * applyBatch reads the operation code as 0 for update, 1 for insert and 2 for delete. Any
     * other code is skipped without error. The key is the row's key, which a delete uses.
     */
    public class PendingOperation {
        private Object key;
        private int operation;
        private ContactRow row;

        public PendingOperation(int operation, ContactRow row) {
            this.operation = operation;
            this.row = row;
            this.key = row.getKey();
        }

        public Object getKey() {
            return key;
        }

        public ContactRow getRow() {
            return row;
        }

        public int getOperation() {
            return operation;
        }
    }

    /**
     * Applies a batch of insert/update/delete operations inside a
     * transaction.
     *
     * Every time an error is found the method is stopped, notifying
     * the observers with the list of the successful operations
     *
     * @param pendingOps a list of pending operations
     * @throws BulkOperationException if one of the row operations fails
     */
    public void applyBatch(Vector<PendingOperation> pendingOps) throws BulkOperationException {
        // j is declared outside the try so that the catch and finally blocks see how far the loop
        // got.
        int j = 0;
        try {
            // Inside the try, a failure to begin turns into a BulkOperationException with zero
            // successes.
            beginTransaction();
            for (j = 0; j < pendingOps.size(); j++) {
                PendingOperation pendingOp = pendingOps.elementAt(j);
                // 0: update, 1: insert, 2: delete
                if (pendingOp.getOperation() == 0) {
                    // Per-row notification is off here, so observers get a single batchApplied
                    // call instead.
                    this.updateRow(pendingOp.getRow(), false);
                } else if (pendingOp.getOperation() == 1) {
                    this.insertRow(pendingOp.getRow(), false);
                } else if(pendingOp.getOperation() == 2) {
                    this.deleteRow(pendingOp.getKey(), false);
                }
            }
        } catch (Exception e) {
            // j is the index of the failing operation, which equals the number applied before it.
            // For example, if ops 0 and 1 succeed and op 2 throws, numSuccess is 2.
            throw new BulkOperationException(e.toString(), j, e);
        } finally {
            Exception commitError = null;
            int committed = 0;
            try {
                // The commit runs in finally on both success and failure, so operations before
                // index j stay applied.
                commit();
                committed = j;
            } catch (Exception e) {
                commitError = e;
            }
            try {
                endTransaction();
            } catch (Exception e) {
                if (commitError == null) {
                    commitError = e;
                }
            }
            try {
                for (TableObserver observer : observers) {
                    // On success committed equals the list size, so the whole list is passed. subList is a
                    // view backed by pendingOps, not a copy.
                    observer.batchApplied(pendingOps.subList(0, committed));
                }
            } catch (Throwable e) {
                LogUtils.error("ContactsTable", "Failed to notify observers", e);
            }
            if (commitError != null) {
                throw new BulkOperationException(commitError.toString(), committed, commitError);
            }
        }
    }

    /**
     * A representation of a bulk operation failure.
     * Describes an error that occurs when applying multiple operations
     * in sequence and detailing the number of operations that
     * succeeded.
     */
    public class BulkOperationException extends Exception {

        private int numSuccess = -1;
        private Exception rootException = null;

        /**
         * Constructor of the class.
         *
         * @param msg the message to describe the error
         * @param numSuccess the number of successfully applied operations
         */
        public BulkOperationException(String msg, int numSuccess, Exception root) {
            // numSuccess counts the operations applied before the failing one.
            super(msg);
            this.numSuccess = numSuccess;
            rootException = root;
        }

        /**
         * Gets the number of operations that have been applied
         * before the error occurred.
         *
         * @return the number of applied operations
         */
        public int getNumSuccess() {
            return numSuccess;
        }

        public Exception getRootException() {
            return rootException;
        }
    }

    /**
     * Ends the transaction on the underlying database(s).
     */
    public abstract void endTransaction() throws IOException;

    /**
     * Start the changes on the underlying database(s).
     */
    public abstract void beginTransaction() throws IOException;

    /**
     * A representation of the database constraints violation. Provides
     * information about the database constraint that has been violated
     * in order to perform an operation.
     */
    public class ConstraintViolationException extends Exception {

        /**
         * This is the schema position of the field whose constraint was violated.
         */
        private int fieldIdx;

        /**
         * Constructor of the class.
         *
         * Provides the exception message and the field id related to the
         * violated constraint.
         *
         * @param message a message describing the error
         * @param fieldId the id of the field related to the violation
         */
        public ConstraintViolationException(String message, int fieldId) {
            super(message);
            fieldIdx = fieldId;
        }

        /**
         * Gets the index of the field related to the database constraint
         * that caused the operation exception.
         *
         * @return the index of the field
         */
        public int getFieldIdx() {
            return fieldIdx;
        }
    }
}
