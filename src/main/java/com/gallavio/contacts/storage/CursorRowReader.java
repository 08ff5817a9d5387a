package com.gallavio.contacts.storage;

import android.database.Cursor;

/**
 * An enumeration that allows read-only access to a cursor as a row set.
 */
class CursorRowReader implements RowEnumeration {

    /**
     * The cursor is set to null by close, so a second close does nothing.
     */
    private Cursor cursor;
    // the schema of this enumeration
    private TableSchema schema;

    /**
     * True until the first fetch. The first fetch moves to the first row instead of stepping from
     * the current position.
     */
    private boolean atStart = true;

    /**
     * Constructor to save schema and used later by nextElement
     *
     * @param schema the table schema of the current table.
     */
    public CursorRowReader(Cursor cursor, TableSchema schema) {
        this.cursor = cursor;
        this.schema = schema;
    }

    /**
     * Cursor column i is read into field i, so the cursor's columns must be in schema field order.
     * A SQL NULL leaves the field unset, and an unknown type code throws IllegalStateException.
     */
    public static ContactRow readRow(Cursor cursor, TableSchema schema) {

        ContactRow row = new ContactRow(schema);
        int colCount = cursor.getColumnCount();
        int fieldCount = schema.getFieldCount();
        int fieldIdx = 0;

        // read all fields:
        for (int i = 0; i < fieldCount; ++i) {
            int type = schema.getFieldTypes()[i];
            switch (type) {
                case 0:
                case 2:
                    if (!cursor.isNull(i)) {
                        row.put(fieldIdx, cursor.getString(i));
                    }
                    break;

                case 1:
                    if (!cursor.isNull(i)) {
                        row.putLong(fieldIdx, cursor.getLong(i));
                    }
                    break;

                default:
                    throw new IllegalStateException("Unknown field type " +
                            schema.getFieldTypes()[i]);
            }

            ++fieldIdx;
        }

        return row;
    }

    /**
     * Returns null once the cursor cannot move in the given direction.
     */
    private ContactRow fetchRow(int direction) {
        boolean moved = false;
        if (atStart) {
            moved = cursor.moveToFirst();
            atStart = false;
        } else {
            moved = cursor.move(direction);
        }
        if (moved) {
            return readRow(cursor, schema);
        }
        return null;
    }

    public void rewind() {
        cursor.moveToFirst();
        atStart = true;
    }

    public void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * Returns true if this object contains at least one more element.
     * That is an element remained in the cursor.
     * If this object is empty always false is returned.
     * @return true if this object contains at least one more element to return.
     */
    public boolean hasMoreElements() {
        // An empty cursor never has more. Otherwise there is more until the last row is read: with
        // 3 rows, reading the row at position 2 ends it.
        int count = cursor.getCount();
        return count > 0 &&
                (atStart || cursor.getPosition() < (count - 1));
    }

    /**
     * Returns the next object element.
     * If no more elements are in this object null is returned.
     * @return an object element or null if no more elements.
     */
    public ContactRow nextElement() {
        return fetchRow(+1);
    }

    public String toString() {
        String result = "";

        // The position is saved and restored so that printing does not move the caller's cursor.
        int pos = cursor.getPosition();
        boolean wasAtStart = atStart;
        rewind();
        StringBuilder ret = new StringBuilder();
        if (hasMoreElements()) {
            ContactRow row = nextElement();
            TableSchema rowSchema = row.getSchema();
            for (int j = 0; j < rowSchema.getFieldCount(); j++) {
                ret.append(rowSchema.getFieldName(j));
                if (j < rowSchema.getFieldCount() - 1) {
                    ret.append(", ");
                }
            }
            ret.append(row.toString());
            while (hasMoreElements()) {
                row = nextElement();
                ret.append(row.toString());
            }
        }
        cursor.moveToPosition(pos);
        atStart = wasAtStart;
        result = ret.toString();
        if (result.equals("")) {
            result = "empty query result";
        }
        return result;
    }
}
