package storage;

import android.database.Cursor;

import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.TableSchema;

import java.util.Arrays;

/**
 * The rows of an SQLite cursor as StorageRecords of a schema: each schema column is read from
 * the first cursor column of the same name (null when the cursor has none); type 1 columns as
 * longs, the others as strings.
 */
public class SqlCursor implements RecordCursor {

    private final Cursor cursor;
    private final TableSchema schema;
    /** A cursor handed over already on its first row (the labels query moves it there) gives that row first. */
    private boolean onUnreadRow;

    public SqlCursor(Cursor cursor, TableSchema schema) {
        this.cursor = cursor;
        this.schema = schema;
        onUnreadRow = cursor != null && cursor.getCount() > 0 && cursor.getPosition() == 0;
    }

    /** The record of the row the cursor stands on. */
    public static StorageRecord fromCursor(Cursor cursor, TableSchema schema) {
        StorageRecord record = new StorageRecord(schema);
        for (int i = 0; i < schema.getColumnCount(); i++) {
            int index = cursor.getColumnIndex(schema.getColumnName(i));
            // A join names a column once per table (each table's _id): SQLiteCursor gives the last.
            index = index < 0 ? index : Arrays.asList(cursor.getColumnNames()).indexOf(cursor.getColumnName(index));
            if (index < 0 || cursor.isNull(index)) {
                record.setValue(i, null);
            } else if (schema.getColumnType(i) == 1) {
                record.setValue(i, cursor.getLong(index));
            } else {
                record.setValue(i, cursor.getString(index));
            }
        }
        return record;
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public boolean hasMoreElements() {
        return onUnreadRow || (cursor != null && cursor.getCount() > 0 && cursor.getPosition() < cursor.getCount() - 1);
    }

    @Override
    public StorageRecord nextElement() {
        if (onUnreadRow) {
            onUnreadRow = false;
            return fromCursor(cursor, schema);
        }
        return cursor.moveToNext() ? fromCursor(cursor, schema) : null;
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public void close() {
        if (cursor != null) {
            cursor.close();
        }
    }
}
