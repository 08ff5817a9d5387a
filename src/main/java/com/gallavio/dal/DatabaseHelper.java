/*
 * Keeps one SQLiteOpenHelper per database name and builds tables inside it. A table is either
 * moved out of an older database file that held only that table, or created from its Table
 * definition. migrateTable attaches the old file, copies its schema and rows, detaches it, and
 * deletes the file after a successful copy. onCreate creates no tables and onUpgrade does nothing,
 * so tables appear only when callers pass the open database to migrateTable.
 */
package com.gallavio.dal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableUtils;
import com.gallavio.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Provides access to the application's SQLite databases, one helper per database name.
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Passed to SQLiteOpenHelper; raising it makes the framework call onUpgrade, which changes
     * nothing here.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * Guarded by the static synchronized getInstance; entries are never removed.
     */
    private static Map<String, DatabaseHelper> instances = new HashMap<String, DatabaseHelper>();

    private Context context;

    /**
     * Returns the helper for the given database name, creating it on first use.
     */
    public static synchronized DatabaseHelper getInstance(Context context, String databaseName) {
        // The Context given on the first call for a name is kept; later calls for that name reuse
        // the helper and ignore their own Context.
        if (!instances.containsKey(databaseName)) {
            instances.put(databaseName, new DatabaseHelper(context, databaseName));
        }
        return instances.get(databaseName);
    }

    private DatabaseHelper(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Copies the table from an old per-table database file into this database and deletes
     * the old file; creates the table if no such file exists.
     */
    public synchronized void migrateTable(SQLiteDatabase db, String oldFileName, Table table) {
        File oldDbFile = context.getDatabasePath(oldFileName);
        if (oldDbFile.exists()) {
            String tableName = table.getTableName();
            if (LogUtils.isLoggable(1)) {
                LogUtils.info("DatabaseHelper", "Found old db file " + oldFileName + " for table " + tableName + ". Migrating it to single db.");
            }
            String dbName = "db_" + tableName;
            Cursor cursor = null;
            boolean migrated = false;
            try {
                // Attaching under the alias db_<table> lets this connection read the old table as
                // db_<table>.<table>; for example, table labels becomes db_labels.labels.
                db.execSQL("ATTACH DATABASE \"" + oldDbFile.getPath() + "\" AS " + dbName + ";");
                // table_info returns one row per column with its name, type and pk values; no rows
                // means the old file has no such table.
                cursor = db.rawQuery("PRAGMA " + dbName + ".table_info(" + tableName + ");", null);
                if (cursor.moveToFirst()) {
                    int count = cursor.getCount();
                    TableUtils.ColumnDef[] columnDefs = new TableUtils.ColumnDef[count];
                    for (int i = 0; i < count; i++) {
                        cursor.moveToPosition(i);
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        String type = cursor.getString(cursor.getColumnIndex("type"));
                        boolean primaryKey = cursor.getInt(cursor.getColumnIndex("pk")) == 1;
                        columnDefs[i] = new TableUtils.ColumnDef(name, type, primaryKey);
                    }
                    // The new table copies the old file's column list and order rather than the
                    // current Table definition, so the positional INSERT ... SELECT * below
                    // matches column for column.
                    String sql = TableUtils.createTableSql(tableName, columnDefs);
                    if (LogUtils.isLoggable(1)) {
                        LogUtils.info("DatabaseHelper", "Creating table in new db with query: " + sql);
                    }
                    db.execSQL(sql);
                    if (LogUtils.isLoggable(1)) {
                        LogUtils.info("DatabaseHelper", "Migrating data");
                    }
                    db.execSQL("INSERT INTO " + tableName + " SELECT * FROM " + dbName + "." + tableName + ";");
                } else {
                    // The old file exists but lacks this table, so the table is built from its
                    // current definition; this path still counts as migrated, so the file is
                    // deleted.
                    db.execSQL(createTableSql(table));
                }
                if (LogUtils.isLoggable(1)) {
                    LogUtils.info("DatabaseHelper", "Migrating succeeded");
                }
                // Reached only if every statement above succeeded; any exception leaves this false
                // and the old file stays on disk.
                migrated = true;
            } catch (Exception e) {
                LogUtils.error("DatabaseHelper", "Failed to migrate table " + tableName, e);
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {}
                }
                try {
                    // Detaching in finally frees the alias even after a failure, so a later
                    // migrateTable call can attach under the same name again.
                    db.execSQL("DETACH " + dbName + ";");
                } catch (Exception e) {
                    LogUtils.error("DatabaseHelper", "Failed to detach table " + tableName, e);
                }
            }
            if (LogUtils.isLoggable(1)) {
                LogUtils.info("DatabaseHelper", "Deleting " + oldFileName + " after migration");
            }
            if (migrated) {
                oldDbFile.delete();
            }
        } else {
            // No old file exists: create from the current definition; IF NOT EXISTS leaves an
            // already existing table as it is.
            String sql = createTableSql(table);
            db.execSQL(sql);
        }
    }

    /**
     * Builds the CREATE TABLE statement for the provided table definition.
     */
    protected String createTableSql(Table table) {
        // Example: columns id (type 1, the key, auto-increment schema) and name (type 2, flag 1)
        // give CREATE TABLE IF NOT EXISTS t (id integer PRIMARY KEY AUTOINCREMENT, name text
        // collate nocase, UNIQUE(name));.
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ");
        sql.append(table.getTableName());
        sql.append(" (");

        // All flagged columns go into one UNIQUE clause, so with two flagged columns it is their
        // combination that must be unique, not each column alone.
        List<String> uniqueKeys = new ArrayList<String>();
        for (int i=0, messagesCount = table.getColumnCount(); i<messagesCount; ++i) {
            String columnName = table.getColumnName(i);
            if (i>0) {
                sql.append(", ");
            }
            int[] columnFlags = table.getColumnFlags();
            if (columnFlags!=null) {
                // flag 1 marks a unique column
                if ((columnFlags[i] & 1) != 0) {
                    uniqueKeys.add(columnName);
                }
            }
            sql.append(columnName);
            sql.append(" ");
            // Type codes other than 0, 1 and 2 add no type word, leaving the column without a
            // declared type.
            switch (table.getColumnType(i)) {
                case 1:
                    sql.append("integer");
                    break;
                case 0:
                    sql.append("text");
                    break;
                case 2:
                    sql.append("text collate nocase");
                    break;
                default:
                    break;
            }
            if (i==table.getKeyIndex()) {
                sql.append(" PRIMARY KEY");
                if (table.getSchema().isAutoIncrement()) {
                    // AUTOINCREMENT is allowed only on a type-1 key; any other key type throws
                    // before any SQL is returned.
                    if (table.getColumnType(table.getKeyIndex()) != 1) {
                        throw new IllegalArgumentException("Autoincrement can only be applied to long keys");
                    }
                    sql.append(" AUTOINCREMENT");
                }
            }
        }
        if (uniqueKeys.size()>0) {
            sql.append(", UNIQUE(");
            int count=0;
            for (String key : uniqueKeys) {
                if (count>0) {
                    sql.append(", ");
                }
                sql.append(key);
                ++count;
            }
            sql.append(")");
        }

        sql.append(");");

        return sql.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    // NOOP
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
