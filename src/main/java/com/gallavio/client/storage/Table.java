package com.gallavio.client.storage;

import com.gallavio.util.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Base class to deal with persistent data
 * 
 */
public abstract class Table {

    protected TableSchema schema;

    /**
     * Convenience constructor for no-flags tables
     */
    public Table(String tableName, String[]columnNames, int[] columnTypes, int keyIndex,boolean isAutoIncrement)
    {
        // Passes null flags, so TableSchema.getColumnFlag returns 0 for every column of such a
        // table.
        this(tableName, columnNames, columnTypes, null, keyIndex, isAutoIncrement);
    }

    /**
     * Generalize the concept of SQL constraint label
     */
    public int[] getColumnFlags() {
        return schema.getColumnFlags();
    }

    /**
     * Builds one DELETE operation per matching row, in cursor order, without deleting anything.
     * Pass the result to executeBatchOperations to apply it. A criteria matching nothing gives an
     * empty vector.
     */
    public Vector<TableOperation> getDeleteOperations(FilterCriteria criteria)
    throws IOException
    {
        Vector<TableOperation> Table_ops = new Vector<TableOperation>();

        RecordCursor en = select(criteria);
        try {
            while(en.hasMoreElements()) {
                Object key = en.nextElement().getKey();
                Table_ops.add(new TableOperation(TableOperation.DELETE, key));
            }
        } finally {
            // The cursor is closed in finally, so it is released even when reading a row throws.
            en.close();
        }
        return Table_ops;
    }

    /**
     * Returns the index of the key in the schema
     */
    public int getKeyIndex() {
        return schema.getKeyIndex();
    }

    /**
     * @return the physical name of the table
     */
    public String getTableName() {
        return schema.getTableName();
    }

    /**
     * Obtain a handle to this table's schema
     */
    public TableSchema getSchema() {
        return schema;
    }

    /**
     * Open the table with default options
     * @throws IOException
     */
    public abstract void open() throws IOException;


    /**
     * insert a new record in to the table
     * @param record
     * @throws IOException
     * @throws ConstraintViolationException
     */
    public void insert(StorageRecord record)
    throws IOException, ConstraintViolationException
    {
        insertNotify(record,true);
    }

    /**
     * The row is written before any listener runs, so a failing doInsert notifies no one. Batch
     * callers pass false and report once through onBatchExecuted instead.
     */
    public void insertNotify(StorageRecord record, boolean singleInsert)
    throws IOException, ConstraintViolationException
    {
        doInsert(record);

        if(singleInsert) {
            // A throwing listener ends the loop, so later listeners are not notified. The error is
            // logged rather than rethrown, and the insert stays in place.
            try {
                for(TableListener l : listeners) {
                    l.onInserted(record);
                }
            } catch(Throwable t) {
                LogUtils.logErrorLazy("Table", () -> insertFailureMessage(), t);
            }
        }
    }

    public RecordCursor selectAll() throws IOException {
        // Null criteria with page -1 selects every row, unpaged.
        return selectPage(null, -1, false);
    }

    public RecordCursor select(FilterCriteria criteria) throws IOException {
        return selectPage(criteria, -1, false);
    }

    public RecordCursor selectPage(FilterCriteria criteria, int pageIdx, boolean appendSchema) throws IOException {
        return doSelect(criteria, pageIdx, appendSchema, -1, false);
    }

    public RecordCursor selectWithFlag(FilterCriteria criteria, boolean peek) throws IOException {
        return doSelect(criteria, -1, false, -1, peek);
    }

    public abstract RecordCursor doSelect(FilterCriteria criteria, int pageIdx, boolean appendSchema,
        int startIndex, boolean peek) throws IOException;

    public abstract RecordCursor queryRows(
            String[] columns,
            Map<String,String> aliases,
            String where,
            String[] args,
            String tables,
            String groupBy,
            String having,
            String orderBy,
            String limit,
            boolean distinct ) throws IOException;

    public abstract Object queryCursor(
            String[] columns,
            Map<String,String> aliases,
            String where,
            String[] args,
            String tables,
            String groupBy,
            String having,
            String orderBy,
            String limit,
            boolean distinct) throws IOException;

    public abstract boolean tableExists(String tableName) throws IOException;

    /**
     * Table listeners handling
     */
    // Listeners for change events
    private Vector<TableListener> listeners = new Vector<TableListener>();

    /**
     * Add the listener passed with this Table. The listener will be notified
     * of any modification to the Table.
     *
     * A listener that is already registered is not added again.
     */
    public void addListener(TableListener l) {
        // Avoid duplicates: the listener is added only if not in the list yet
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    /**
     * The listener is placed at the front, so it is notified before the ones already registered. A
     * listener already present keeps its current position.
     */
    public void addListenerFirst(TableListener l) {
        // Avoid duplicates: the listener is added only if not in the list yet
        if (!listeners.contains(l)) {
            listeners.add(0, l);
        }
    }

    /**
     * Deletes any record from this table. Fires onCleared() on each
     * registered listener.
     *
     * @throws IOException
     */
    public void clearTable() throws IOException {
        // Rows are deleted through delete(), so each row fires onDeleted before the single
        // onCleared that follows.
        deleteAllRows();
        try {
            for(TableListener l : listeners) {
                l.onCleared();
            }
        } catch(Throwable t) {
            LogUtils.logErrorLazy("Table", () -> clearFailureMessage(), t);
        }
    }

    /**
     * Deletes all the rows in a table, one by one.
     *
     * @throws IOException
     */
    protected void deleteAllRows() throws IOException {
        RecordCursor en = selectAll();
        try {
            while(en.hasMoreElements()){
                StorageRecord record = en.nextElement();
                delete(record.getKey());
            }
        } finally {
            en.close();
        }
    }


    /**
     * Every record of the table, read through selectAll.
     */
    public java.util.List<StorageRecord> getAllRecords() throws IOException {
        java.util.List<StorageRecord> records = new java.util.ArrayList<>();
        RecordCursor en = selectAll();
        try {
            while (en.hasMoreElements()) {
                records.add(en.nextElement());
            }
        } finally {
            en.close();
        }
        return records;
    }

    public void removeListener(TableListener l) {
        listeners.remove(l);
    }

    /**
     * This method updates the record in the Table. The listeners are notified
     * about this update as soon as this method returns successfully
     * @param record the record to update
     */
    public void update(StorageRecord record)
    throws IOException, ConstraintViolationException
    {
        updateNotify(record, true);
    }

    public void updateNotify(StorageRecord record, boolean singleUpdate)
    throws IOException, ConstraintViolationException
    {
        doUpdate(record);
        if(singleUpdate) {
            try {
                for(TableListener l : listeners){
                    l.onUpdated(record);
                }
            } catch(Throwable t) {
                LogUtils.logErrorLazy("Table", () -> updateFailureMessage(), t);
            }
        }
    }

    /**
     * Properly handle batched operations
     *
     * @param operations
     * @throws BulkOperationException
     */
    public void executeBatch(List<TableOperation> operations) throws BulkOperationException {
        // i is declared outside the try so that the catch and finally blocks can read how far the
        // loop got.
        int i = 0;
        try {
            beginTransaction();
            // Per-operation notifications are suppressed with false. An operation of any other
            // type is skipped but still counted in i.
            for(i = 0; i < operations.size(); ++i) {
                TableOperation op = operations.get(i);
                if(op.getType() == TableOperation.INSERT) {
                    insertNotify(op.getRecord(), false);
                } else if(op.getType() == TableOperation.UPDATE) {
                    updateNotify(op.getRecord(), false);
                } else if(op.getType() == TableOperation.DELETE) {
                    deleteNotify(op.getKey(), false);
                }
            }
        } catch (Exception e) {
            // On failure i is the index of the failing operation, which is also the number applied
            // before it. That value becomes numSuccess.
            throw new BulkOperationException(e.toString(), i, e);
        } finally {
            // Commit runs even after a failure, so operations before index i stay applied.
            // End always runs and its errors are swallowed; a commit error skips the listeners
            // and is reported to the caller.
            Exception commitError = null;
            try {
                commitTransaction();
            } catch (Exception e) {
                commitError = e;
            }
            try {
                endTransaction();
            } catch (Throwable e) {}
            if (commitError != null) {
                throw new BulkOperationException(commitError.toString(), 0, commitError);
            }
            try {
                for(TableListener l : listeners){
                    // Listeners receive only the first i operations: the whole list on success,
                    // the applied prefix on failure.
                    l.onBatchExecuted(operations.subList(0, i));
                }
            } catch (Throwable e) {
                LogUtils.logErrorLazy("Table", () -> batchFailureMessage(), e);
            }
        }
    }

    public void executeBatchOperations(Vector<TableOperation> operations) throws BulkOperationException {
        // Copies the vector into a list, so the subList handed to listeners is a view of that
        // copy.
        executeBatch(new ArrayList<>(operations));
    }


    /**
     * When this method is invoked the table must be already opened.
     *
     * @return a StorageRecord object associated to this table.
     */
    public StorageRecord newRecord() {
        // The key column is left unset, e.g. for tables whose key is assigned on insert.
        return newRecordWithKey(null);
    }

    /**
     * When this method is invoked the table must be already opened.
     * @return a StorageRecord object associated to this table and to the
     *      specified key
     */
    public StorageRecord newRecordForKey(long key)
    {
        return newRecordWithKey(key);
    }

    public StorageRecord newRecordWithKey(Object key) {
        StorageRecord rec = new StorageRecord(getSchema());
        if(key != null) {
            // The key is written only when non-null, so newRecordWithKey(null) leaves the key
            // column untouched.
            rec.setValue(getKeyIndex(), key);
        }
        return rec;
    }

    /**
     * Obtains a new, empty filter criteria.
     */
    public FilterCriteria newCriteria() {
        return new FilterCriteria();
    }

    /**
     * @param key
     * @return a filter criteria selecting the given key
     */
    public FilterCriteria criteriaForKey(Object key) {
        // The key is matched against column 0; toWhereClause renders it as "<column0> IN (?)".
        FilterCriteria filter = new FilterCriteria(key);
        return filter;
    }

    /**
     * Table to be implemented by different targets
     * @param record
     */
    protected abstract void doInsert(StorageRecord record)
    throws IOException, ConstraintViolationException;

    public void delete(Object key)
    throws IOException
    {
        deleteNotify(key,true);
    }

    public void deleteNotify(Object key, boolean singleDelete)
    throws IOException
    {
        // Same ordering as insertNotify: delete first, then notify only when singleDelete is true.
        doDelete(key);

        if(singleDelete) {
            try {
                for(TableListener l : listeners) {
                    l.onDeleted(key);
                }
            } catch(Throwable t) {
                LogUtils.logErrorLazy("Table", () -> deleteFailureMessage(), t);
            }
        }
    }

    /**
     * Table to be implemented by different targets
     * @param key
     */
    protected abstract void doDelete(Object key) throws IOException;


    public int deleteMatching(FilterCriteria criteria) throws IOException{
        return deleteMatchingNotify(criteria, true);
    }

    /**
     * Reads every matching key, deletes the matching rows with doDeleteMatching and reports the
     * DELETE operations.
     */
    public int deleteMatchingNotify(FilterCriteria criteria, boolean singleDelete) throws IOException {
        Vector<TableOperation> table_ops = new Vector<TableOperation>();
        Vector keycodes = new Vector();

        RecordCursor en = select(criteria);
        try {
            while(en.hasMoreElements()) {
                Object key = en.nextElement().getKey();
                keycodes.add(key);
                table_ops.add(new TableOperation(TableOperation.DELETE, key));
            }
        } finally {
            en.close();
        }

        int count = doDeleteMatching(criteria);

        // Listeners are told only when the flag is set, the count is positive and both readings
        // agree. An empty match, or rows changing between the two reads, sends nothing.
        if(singleDelete && count == keycodes.size() && count > 0) {
            for(TableListener l : listeners){
                l.onBatchExecuted(table_ops);
            }
        }
        return count;
    }

    protected abstract int doDeleteMatching(FilterCriteria criteria) throws IOException;

    public abstract int countAll() throws IOException;

    /**
     * Starts a transaction
     * @throws IOException
     */
    public abstract void beginTransaction() throws IOException;

    public abstract void commitTransaction() throws IOException;

    public abstract void endTransaction() throws IOException;

    protected abstract void doUpdate(StorageRecord record)
    throws IOException, ConstraintViolationException;

    /**
     * Does nothing; callers such as StringKeyValueTable still call it.
     */
    @Deprecated
    public void close() throws IOException { }

    public int getColumnCount() {
        return schema.getColumnCount();
    }

    public int getColumnIndex(String columnName) {
        return schema.getColumnIndex(columnName);
    }

    public String getColumnName(int index) {
        return schema.getColumnName(index);
    }

    public int getColumnType(int index) {
        return schema.getColumnType(index);
    }

    /**
     * Subclasses should invoke this constructor passing the expected table name
     * and the name of the columns (must be unique in the table) and relative types.
     *
     * @param tableName the name of the table
     * @param columnNames the name of the columns
     * @param columnTypes the type of the columns
     * @param columnFlags the flags of the columns
     * @param keyIndex the index of the key column
     * @param isAutoIncrement whether the key is auto incremented
     */
    public Table(String tableName, String[] columnNames, int[] columnTypes, int[] columnFlags,
            int keyIndex, boolean isAutoIncrement) {
        
        schema = new TableSchema(tableName, columnNames, columnTypes, columnFlags, keyIndex, isAutoIncrement);

    }

    /**
     * Type code 1 is the only one treated as identity.
     */
    public static boolean isIdentityType(int type) {
        if(type == 1) {
            return true;
        }
        return false;
    }

    /**
     * Codes 0 and 2 are quoted; code 1 and any other code are not.
     */
    public static boolean isQuotedType(int type) {

        if(type == 0) {
            return true;
        } else if(type == 2) {
            return true;
        }

        return false;
    }

    /**
     * Inner, non-static class, so an instance needs an enclosing Table. The record constructor
     * leaves key null, and the key constructor leaves record null.
     */
    public class TableOperation {

        public static final int INSERT = 0;
        public static final int UPDATE = 1;
        public static final int DELETE = 2;

        private int type;
        private StorageRecord record;
        private Object key;

        public TableOperation(int type, StorageRecord record) {
            this.type = type;
            this.record = record;
        }

        public Object getKey() {
            return key;
        }

        public StorageRecord getRecord() {
            return record;
        }

        public int getType() {
            return type;
        }

        public TableOperation(int type, Object rowCode) {
            this.type = type;
            this.key = rowCode;
        }
    }

    /**
     * fieldIdx is the schema column index the violation refers to.
     */
    public class ConstraintViolationException extends Exception {
        private int fieldIdx;
        public ConstraintViolationException(String message, int fieldIdx) {
            super(message);
            this.fieldIdx = fieldIdx;
        }

        public int getFieldIdx() {
            return fieldIdx;
        }    }
    public class BulkOperationException extends Exception {
        private int numSuccess = -1;
        private Exception rootException;
        /**
         * numSuccess starts at -1 but the constructor always overwrites it with the caller's
         * value.
         */
        public BulkOperationException(String message, int numSuccess, Exception rootEx) {
            super(message);
            this.numSuccess = numSuccess;
            this.rootException = rootEx;
        }

        public int getNumSuccess() {return numSuccess;}

        public Exception getRootException() {return rootException;}
    }

    private static String deleteFailureMessage() {return "Failed to notify observers";}

    private static String insertFailureMessage() {return "Failed to notify observers";}

    private static String clearFailureMessage() {return "Failed to notify observers";}

    private static String updateFailureMessage() {return "Failed to notify observers";}

    private static String batchFailureMessage() {return "Failed to notify observers";}


}
