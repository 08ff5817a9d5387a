/*
 * Stores an ExtendableTable in a named SQLite database reached through DatabaseHelper, which is
 * asked for the writable database on every operation. open builds a CREATE TABLE IF NOT EXISTS
 * statement from the schema. The do* methods turn records and FilterCriteria into ContentValues,
 * WHERE clauses and SQLiteQueryBuilder queries, and wrap the resulting cursors in SqlCursor with a
 * schema that matches the selected columns. SQLException becomes IOException, and SQLite
 * constraint failures on insert or update become ConstraintViolationException. Transactions need
 * beginTransaction, then commitTransaction, then endTransaction.
 */
package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.ExtendableTable;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.TableSchema;
import com.gallavio.dal.DatabaseHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Table stored in the app's SQLite database. Column type 1 is an INTEGER, the others TEXT; a
 * column with flag 1 is UNIQUE; the key column is the PRIMARY KEY (AUTOINCREMENT when the table
 * is auto-increment and the key is an INTEGER).
 */
public class SqlTable extends ExtendableTable {

    private final Context context;
    private final String databaseName;

    public SqlTable(Context context, String databaseName, String tableName, String[] columnNames,
                    int[] columnTypes, int[] columnFlags, int keyIndex, boolean autoIncrement) {
        super(tableName, columnNames, columnTypes, columnFlags, keyIndex, autoIncrement);
        this.context = context;
        this.databaseName = databaseName;
    }

    public SqlTable(Context context, String databaseName, String tableName, String[] columnNames,
                    int[] columnTypes, int keyIndex, boolean autoIncrement) {
        super(tableName, columnNames, columnTypes, keyIndex, autoIncrement);
        this.context = context;
        this.databaseName = databaseName;
    }

    public SqlTable(Context context, String databaseName, String tableName, String[] columnNames,
                    int[] columnTypes, int keyIndex) {
        // With autoIncrement false, doInsert never generates keys and writes each record's key as
        // the record holds it.
        this(context, databaseName, tableName, columnNames, columnTypes, keyIndex, false);
    }

    private SQLiteDatabase getDatabase() {
        // The database is requested from DatabaseHelper on every call instead of being kept in a
        // field.
        return DatabaseHelper.getInstance(context, databaseName).getWritableDatabase();
    }

    /** Creates the table when it does not exist yet. */
    @Override
    public void open() throws IOException {
        // Example: columns id (type 1) and name (type 0, flag 1), key index 0, auto-increment,
        // table t give CREATE TABLE IF NOT EXISTS t (id INTEGER PRIMARY KEY AUTOINCREMENT, name
        // TEXT UNIQUE).
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getTableName()).append(" (");
        for (int i = 0; i < getColumnCount(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            boolean integer = getColumnType(i) == 1;
            sql.append(getColumnName(i)).append(integer ? " INTEGER" : " TEXT");
            // The key column takes PRIMARY KEY and skips the UNIQUE branch, even when its flag is
            // 1.
            if (i == getKeyIndex()) {
                sql.append(" PRIMARY KEY");
                // SQLite accepts AUTOINCREMENT only on an INTEGER PRIMARY KEY, so a text key
                // leaves it out even in an auto-increment schema.
                if (integer && getSchema().isAutoIncrement()) {
                    sql.append(" AUTOINCREMENT");
                }
            } else if (getSchema().getColumnFlag(i) == 1) {
                sql.append(" UNIQUE");
            }
        }
        // Because of IF NOT EXISTS, calling open again does nothing; an existing table keeps its
        // old columns, since they are not compared with the schema.
        executeSql(sql.append(")").toString());
    }

    @Override
    public void executeSql(String sql) throws IOException {
        try {
            getDatabase().execSQL(sql);
        } catch (SQLException e) {
            // The wrapping gives callers one checked exception type for database failures.
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public boolean tableExists(String tableName) throws IOException {
        // The name is bound as an argument and counted only among this database's tables, not its
        // views or indexes.
        return DatabaseUtils.queryNumEntries(getDatabase(), "sqlite_master", "type='table' AND name=?",
                new String[]{tableName}) > 0;
    }

    private String keyColumn() {
        // This assumes the schema has a key column, that is, getKeyIndex() is 0 or more.
        return getColumnName(getKeyIndex());
    }

    /** The WHERE clause and its arguments for the criteria (its conditions or keys). */
    private FilterCriteria.WhereClause where(FilterCriteria criteria) {
        if (criteria == null) {
            // No criteria means no filter: null SQL and null arguments, which SQLite treats as
            // every row.
            return criteria().new WhereClause(null, null);
        }
        FilterCriteria.WhereClause base = criteria.toWhereClause(this);
        StringBuilder sql = new StringBuilder();
        List<String> args = new ArrayList<>();
        if (base != null) {
            // Example: a clause a = ? OR b = ? becomes (a = ? OR b = ?), with its arguments copied
            // in the same order.
            sql.append('(').append(base.getSql()).append(')');
            if (base.getArgs() != null) {
                args.addAll(Arrays.asList(base.getArgs()));
            }
        }
        // An empty clause or an empty argument list is passed on as null, meaning none.
        return criteria.new WhereClause(sql.length() > 0 ? sql.toString() : null,
                args.isEmpty() ? null : args.toArray(new String[0]));
    }

    private FilterCriteria criteria() {
        return new FilterCriteria();
    }

    @Override
    public RecordCursor doSelect(FilterCriteria criteria, int pageIdx, boolean appendSchema, int startIndex,
                            boolean peek) throws IOException {
        FilterCriteria.WhereClause where = where(criteria);
        // Without columns from the criteria, the query selects every column and the records use
        // the full table schema.
        String[] columns = criteria == null ? null : criteria.getColumns();
        Map<String, String> aliases = criteria == null ? null : criteria.getColumnAliases();
        String sort = criteria == null ? null : criteria.getSortColumn();
        String group = criteria == null ? null : criteria.getGroupColumn();
        String having = criteria == null ? null : criteria.getHaving();
        String[] queryColumns = columns;
        // Extra columns are added to the query only; the record schema below is built from columns
        // alone, so the records leave the extra values out.
        if (columns != null && criteria.getExtraColumns().length > 0) {
            queryColumns = Arrays.copyOf(columns, columns.length + criteria.getExtraColumns().length);
            System.arraycopy(criteria.getExtraColumns(), 0, queryColumns, columns.length, criteria.getExtraColumns().length);
        }
        // A range is one more computed column, as its callers set it: its name (the range's start)
        // and its SQL expression (its end), e.g. ("count", "COUNT(native_folder_name)").
        if (columns != null && criteria.hasRange()) {
            // Like the extra columns, the range column is queried but is not part of the records'
            // schema.
            queryColumns = Arrays.copyOf(queryColumns, queryColumns.length + 1);
            queryColumns[queryColumns.length - 1] = criteria.getRangeStart();
            // The alias map is copied before the range entry goes in, so the criteria's own map
            // stays unchanged.
            aliases = aliases == null ? new HashMap<>() : new HashMap<>(aliases);
            aliases.put(criteria.getRangeStart(), criteria.getRangeEnd());
        }
        // SQLiteQueryBuilder replaces each requested name found in the projection map with its
        // mapped expression.
        Cursor cursor = query(false, getTableName(), queryColumns, aliases, where.getSql(), where.getArgs(), group, having,
                sort, null);
        // With no projection, SqlCursor matches the full table schema to the cursor's columns by
        // name.
        if (columns == null) {
            return new SqlCursor(cursor, getSchema());
        }
        // An aliased column ("id AS _id") takes its type from the table column it names.
        String[] schemaColumns = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            // Example: column _id with alias "id AS _id" gives schema column id, renamed _id in
            // the records, so the value is read with id's type.
            String expression = aliases == null ? columns[i] : aliases.getOrDefault(columns[i], columns[i]);
            int as = expression.toUpperCase().indexOf(" AS ");
            schemaColumns[i] = as < 0 ? expression : expression.substring(0, as).trim();
        }
        return new SqlCursor(cursor, getSchema().projectColumnsAs(schemaColumns, columns));
    }

    private Cursor query(boolean distinct, String tables, String[] columns, Map<String, String> aliases,
                         String where, String[] args, String groupBy, String having, String orderBy,
                         String limit) throws IOException {
        try {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(tables == null ? getTableName() : tables);
            builder.setDistinct(distinct);
            if (aliases != null) {
                builder.setProjectionMap(aliases);
            }
            // limit is SQL text, and null means no limit.
            return builder.query(getDatabase(), columns, where, args, groupBy, having, orderBy, limit);
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * The rows of SELECT [DISTINCT] columns FROM tables WHERE ... GROUP BY ... HAVING ... ORDER BY
     * ... LIMIT ...; each column in the table's schema, or read as text.
     */
    @Override
    public RecordCursor queryRows(String[] columns, Map<String, String> aliases, String where, String[] args,
                             String tables, String groupBy, String having, String orderBy, String limit,
                             boolean distinct) throws IOException {
        // Without aliases, a requested _id is turned into the key column by keyAsId; with aliases,
        // the columns go in unchanged.
        Cursor cursor = query(distinct, tables, aliases == null ? keyAsId(columns) : columns, aliases, where, args,
                groupBy, having, orderBy, limit);
        // The schema is built from the cursor's actual column names, so joined and computed
        // columns are also read into the records.
        return new SqlCursor(cursor, schemaOf(cursor));
    }

    /** A table without an "_id" column gives its key column where "_id" (the list adapters' id) is asked. */
    private String[] keyAsId(String[] columns) {
        // The result is -1, leaving the columns as they are, when no columns are given, the table
        // has no key, it already has an _id column, or _id is not requested.
        int i = columns == null || getKeyIndex() < 0 || getSchema().hasColumn("_id") ? -1 : Arrays.asList(columns).indexOf("_id");
        if (i < 0) {
            return columns;
        }
        // The array is cloned so the caller's array is not modified.
        String[] named = columns.clone();
        // The key is qualified with the table name so it stays unambiguous in a join; for example,
        // table notes with key id gives notes.id AS _id.
        named[i] = getTableName() + "." + keyColumn() + " AS _id";
        return named;
    }

    private TableSchema schemaOf(Cursor cursor) {
        String[] names = cursor.getColumnNames();
        int[] types = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // A column the table does not have, whether computed, aliased or from another table,
            // gets type 0 and so is read as a string.
            types[i] = getSchema().hasColumn(names[i]) ? getColumnType(getColumnIndex(names[i])) : 0;
        }
        // The table's key column, where the query selected it, stays the records' key.
        int key = getKeyIndex() < 0 ? -1 : Arrays.asList(names).indexOf(getSchema().hasColumn("_id") ? keyColumn()
                : Arrays.asList(names).contains(keyColumn()) ? keyColumn() : "_id");
        // The key position is the real key column when the table has _id, otherwise the key column
        // if it was selected, otherwise the _id alias, and -1 when neither is in the cursor; there
        // are no flags and no auto-increment.
        return new TableSchema(getTableName(), names, types, null, key, false);
    }

    /** The raw cursor of the same query as queryRows. */
    @Override
    public Cursor queryCursor(String[] columns, Map<String, String> aliases, String where, String[] args,
                             String tables, String groupBy, String having, String orderBy, String limit,
                             boolean distinct) throws IOException {
        // Unlike queryRows, this does not map _id to the key column, and the caller must close the
        // cursor.
        return query(distinct, tables, columns, aliases, where, args, groupBy, having, orderBy, limit);
    }

    private ContentValues toValues(StorageRecord record, boolean withKey) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < getColumnCount(); i++) {
            // The key is left out when SQLite is to generate it, and on updates, which find the
            // row by its key instead.
            if (i == getKeyIndex() && !withKey) {
                continue;
            }
            Object value = record.getValue(i);
            if (value == null) {
                // An assigned null clears the column instead of keeping its old value.
                values.putNull(getColumnName(i));
            } else if (value instanceof Number) {
                // Every Number goes through longValue, so a fraction is truncated: 2.7 is stored
                // as 2.
                values.put(getColumnName(i), ((Number) value).longValue());
            } else {
                // Any other value is stored as its toString text.
                values.put(getColumnName(i), value.toString());
            }
        }
        return values;
    }

    @Override
    protected void doInsert(StorageRecord record) throws IOException, ConstraintViolationException {
        // A key is generated only in an auto-increment table for a record with no key yet; an
        // explicit key is inserted as given.
        boolean generatedKey = getSchema().isAutoIncrement() && record.getKey() == null;
        try {
            // For an INTEGER PRIMARY KEY, the returned row id is the new key, and it is written
            // back into the record.
            long rowId = getDatabase().insertOrThrow(getTableName(), null, toValues(record, !generatedKey));
            if (generatedKey) {
                record.setValue(getKeyIndex(), rowId);
            }
        } catch (SQLiteConstraintException e) {
            // Every SQLite constraint failure is reported with code -1 and SQLite's message.
            throw new ConstraintViolationException(e.getMessage(), -1);
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    protected void doUpdate(StorageRecord record) throws IOException, ConstraintViolationException {
        try {
            // A record made by newRecordWithKey changes only the columns given a value.
            ContentValues values = toValues(record, false);
            for (int i = 0; i < getColumnCount(); i++) {
                if (!record.isAssigned(i)) {
                    values.remove(getColumnName(i));
                }
            }
            // The key is bound as text, and INTEGER column affinity makes '42' match the key 42; a
            // key that matches no row changes nothing and raises no error.
            getDatabase().update(getTableName(), values, keyColumn() + " = ?",
                    new String[]{String.valueOf(record.getKey())});
        } catch (SQLiteConstraintException e) {
            throw new ConstraintViolationException(e.getMessage(), -1);
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    protected void doDelete(Object key) throws IOException {
        try {
            // A null key becomes the text "null", which matches no row.
            getDatabase().delete(getTableName(), keyColumn() + " = ?", new String[]{String.valueOf(key)});
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Deletes the rows that match (Table.deleteMatchingNotify reports them to the listeners as deletions); returns
     * how many were deleted.
     */
    @Override
    protected int doDeleteMatching(FilterCriteria criteria) throws IOException {
        FilterCriteria.WhereClause where = where(criteria);
        // Null criteria delete every row, because SQLiteDatabase.delete treats a null where clause
        // as no filter; the return value is the number of rows deleted.
        return getDatabase().delete(getTableName(), where.getSql(), where.getArgs());
    }

    /**
     * Counts the rows that match a plain SQL where clause (no arguments).
     */
    public int countWhere(String where) throws IOException {
        // The clause is used as plain SQL text with no bound arguments; null counts every row.
        return (int) DatabaseUtils.queryNumEntries(getDatabase(), getTableName(), where);
    }

    @Override
    public int countAll() throws IOException {
        return (int) DatabaseUtils.queryNumEntries(getDatabase(), getTableName());
    }

    @Override
    public void beginTransaction() throws IOException {
        // Every begin must be followed by endTransaction, which ends the transaction.
        getDatabase().beginTransaction();
    }

    @Override
    public void commitTransaction() throws IOException {
        // This only marks the transaction successful; endTransaction commits the writes, and
        // without this call it rolls them back.
        getDatabase().setTransactionSuccessful();
    }

    @Override
    public void endTransaction() throws IOException {
        // This must also run after a failure, to close the transaction that beginTransaction
        // opened.
        getDatabase().endTransaction();
    }
}
