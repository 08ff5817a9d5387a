/*
 * Keeps one SQLiteOpenHelper per database file name and creates tables inside that database. A
 * table is built either from a ContactsTable schema, or by copying it out of a separate legacy
 * database file. getInstance caches helpers by name. migrateLegacyDb attaches the legacy file,
 * recreates the table from the legacy column list, copies the rows, detaches the file, and deletes
 * it only when everything succeeded. When there is no legacy file, or it lacks the table,
 * createTableSql builds a CREATE TABLE IF NOT EXISTS statement from the field names, type codes,
 * unique flags and key index.
 */
package com.gallavio.contacts.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gallavio.client.storage.TableUtils;
import com.gallavio.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class that manages the creation and version upgrade of the
 * contacts database.
 */
class ContactsDatabaseHelper extends SQLiteOpenHelper {
    
    /**
     * Passed to SQLiteOpenHelper; raising it leads to onUpgrade, which does nothing, so existing
     * tables keep their old layout.
     */
    private static final int VERSION = 3;
    /**
     * Keyed by database name; the helper, and the Context it holds, is the one made on the first
     * request for that name, and later contexts for the same name are ignored.
     */
    private static Map<String, ContactsDatabaseHelper> instances =
        new HashMap<String, ContactsDatabaseHelper>();

    /**
     * Used only to resolve the path of a legacy database file.
     */
    private Context context;

    /**
     * Creates an helper class to manage the storage
     * @param context the Context within which to work
     * @param name of the database file
     */
    private ContactsDatabaseHelper(Context context, String name) {
        super(context, name, null, VERSION);
        this.context = context;
    }

    /**
     * Gets an instance of the class
     */
    public static synchronized ContactsDatabaseHelper getInstance(Context context, String name) {
        // The method is synchronized, so two threads asking for a new name cannot create two
        // helpers for it.
        if (!instances.containsKey(name)) {
            instances.put(name, new ContactsDatabaseHelper(context, name));
        }
        return instances.get(name);
    }

    /**
     * If the legacy file exists, its table is attached, rebuilt here with the same columns and
     * copied over. The legacy file is deleted afterwards, only if the copy succeeded.
     */
    public synchronized void migrateLegacyDb(SQLiteDatabase ourDb, String dbName, ContactsTable table) {
        File database = context.getDatabasePath(dbName);
        if (database.exists()) {
            // If a legacy table is found, the new one we are creating must be
            // created by copying the current table from the old one
            String tableName = table.getTableName();
            if (LogUtils.isLoggable(1)) {
                LogUtils.debug("ContactsDatabaseHelper", "Found old db file " + dbName + " for table "+ tableName +". Migrating it to single db.");
            }
            // The alias must not already be attached on this connection; for example, table
            // "contacts" is attached as db_contacts.
            String attachedDbName = "db_" + tableName;
            Cursor c = null;
            boolean migrated = false;
            try {
                ourDb.execSQL("ATTACH DATABASE \"" + database.getPath() + "\" AS " + attachedDbName + ";");
                // table_info returns one row per column with its name, type and pk position, and
                // returns no rows when the legacy file has no such table.
                c = ourDb.rawQuery("PRAGMA " + attachedDbName + ".table_info(" + tableName + ");", null);
                if (c.moveToFirst()) {
                    int columnCount = c.getCount();
                    TableUtils.ColumnDef[] columns = new TableUtils.ColumnDef[columnCount];
                    for (int i = 0; i < columnCount; i++) {
                        c.moveToPosition(i);
                        // Only the column whose pk position is 1 is marked as primary key.
                        boolean isPrimaryKey = c.getInt(c.getColumnIndex("pk")) == 1;
                        columns[i] = new TableUtils.ColumnDef(c.getString(c.getColumnIndex("name")),
                                c.getString(c.getColumnIndex("type")),
                                isPrimaryKey);
                    }
                    String sql = TableUtils.createTableSql(tableName, columns);
                    if (LogUtils.isLoggable(1)) {
                        LogUtils.debug("ContactsDatabaseHelper", "Creating table in new db with query: " + sql);
                    }
                    ourDb.execSQL(sql);
                    if (LogUtils.isLoggable(1)) {
                        LogUtils.debug("ContactsDatabaseHelper", "Migrating data");
                    }
                    // SELECT * copies values by column position, which matches because the new
                    // table was built in table_info order.
                    ourDb.execSQL("INSERT INTO " + tableName + " SELECT * FROM " + attachedDbName + "." + tableName + ";");
                } else {
                    // The legacy file exists but lacks the table, so the table is built from the
                    // schema; this still counts as migrated, so the file is deleted.
                    ourDb.execSQL(createTableSql(table));
                }
                if (LogUtils.isLoggable(1)) {
                    LogUtils.debug("ContactsDatabaseHelper", "Migrating succeeded");
                }
                // Reached only if every statement above ran without throwing.
                migrated = true;
            } catch (Exception e) {
                LogUtils.error("ContactsDatabaseHelper", "Failed to migrate table " + tableName, e);
            } finally {
                if (c != null) {
                    try {
                        c.close();
                    } catch (Exception e) {
                    }
                }
                try {
                    // Runs even after a failure, so the alias is not left attached; a later ATTACH
                    // under the same name would otherwise fail.
                    ourDb.execSQL("DETACH " + attachedDbName + ";");
                } catch (Exception e) {
                    LogUtils.error("ContactsDatabaseHelper", "Failed to detach table " + tableName, e);
                }
            }
            if (migrated) {
                if (LogUtils.isLoggable(1)) {
                    LogUtils.debug("ContactsDatabaseHelper", "Deleting " + dbName + " after migration");
                }
                database.delete();
            }
        } else {
            // If there is no legacy db, create the table from scratch
            ourDb.execSQL(createTableSql(table));
        }
    }

    /**
     * Example: field id (type 1, the key, with autoincrement) and field name (type 2, flag 1) give
     * "CREATE TABLE IF NOT EXISTS t (id integer PRIMARY KEY AUTOINCREMENT, name text collate
     * nocase, UNIQUE(name));".
     */
    protected String createTableSql(ContactsTable t) {
        StringBuffer sql = new StringBuffer();
        List<String> uniqueFields = new ArrayList<String>();
        sql.append("CREATE TABLE IF NOT EXISTS ");
        sql.append(t.getTableName());
        sql.append(" (");

        int iUnique = 0;
        for (int i = 0; i < t.getFieldCount(); i++) {
            String fieldName = t.getFieldName(i);
            if (i > 0) {
                sql.append(", ");
            }
            // A null array means no field is unique; otherwise the flags are indexed in parallel
            // with the fields.
            int[] indexflags = t.getIndexFlags();
            // bit 1 marks a unique field
            if (indexflags != null && (indexflags[i] & 1) != 0) {
                uniqueFields.add(fieldName);
            }
            sql.append(fieldName);
            sql.append(" ");
            int fieldStorageType = t.getFieldType(i);
            // Any type code other than 0, 1 or 2 appends nothing, so the column gets no declared
            // type.
            switch (fieldStorageType) {
                case 0:
                    sql.append("text");
                    break;
                case 1:
                    sql.append("integer");
                    break;
                case 2:
                    sql.append("text collate nocase");
                    break;
            }

            // Check if it is a primary key field:
            if (i == t.getKeyIndex()) {
                sql.append(" PRIMARY KEY");
                if (t.getSchema().isAutoIncrement()) {
                    int storageType = t.getFieldType(t.getKeyIndex());
                    // SQLite accepts AUTOINCREMENT only on an INTEGER PRIMARY KEY, so any other
                    // key type is rejected before the SQL is built.
                    if (storageType != 1) {
                        throw new IllegalArgumentException("Autoincrement can only be applied to long keys");
                    }
                    sql.append(" AUTOINCREMENT");
                }
            }

        }

        // All flagged fields go into one composite UNIQUE constraint, not one constraint per
        // field.
        if (uniqueFields.size() > 0) {
            sql.append(", UNIQUE(");
            for (String field : uniqueFields) {
                if (iUnique > 0) {
                    sql.append(", ");
                }
                sql.append(field);
                iUnique++;
            }

            sql.append(")");
        }
        sql.append(");");
        return sql.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Foreign key enforcement is a per-connection setting, and here it is turned on only when
        // the database file is first created.
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No upgrade procedure.
    }
}
