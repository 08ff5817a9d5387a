/*
 * Keeps one value per schema column in an array, plus a parallel flag array that marks which
 * columns were written. The many name, read and write methods are aliases that lead into a few
 * core methods. Name lookups go to the schema's column index, text reads to getString and number
 * reads to getNullableLong. Every write goes to setValue, which is the only place that sets the
 * assigned flag. A new record has all values null and none assigned, so an unset column and one
 * set to null read the same; only isAssigned tells them apart.
 */
package com.gallavio.client.storage;

/**
 * One row of a {@link Table}: a value per column of the table's schema, read and written by
 * column index. The key is the value of the schema's key column.
 */
public class StorageRecord {

    private final TableSchema schema;
    private final Object[] values;
    /** The columns given a value (set to null included); an update writes only these. */
    private final boolean[] assigned;

    public StorageRecord(TableSchema schema) {
        this.schema = schema;
        // Sized once from the schema. Any index outside 0 to count-1 throws
        // ArrayIndexOutOfBoundsException in every accessor.
        this.values = new Object[schema.getColumnCount()];
        // Has the same length as values, so an index that is valid for one array is valid for the
        // other.
        this.assigned = new boolean[values.length];
    }

    public boolean isAssigned(int index) {
        return assigned[index];
    }

    public TableSchema getDescriptor() {
        return schema;
    }

    public int getFieldCount() {
        return values.length;
    }

    public int getColumnIndex(String name) {
        return schema.getColumnIndex(name);
    }

    public int getFieldIndex(String name) {
        return getColumnIndex(name);
    }

    public int indexOf(String name) {
        return getColumnIndex(name);
    }

    public int columnIndex(String name) {
        return getColumnIndex(name);
    }

    public int getColumn(String name) {
        return getColumnIndex(name);
    }

    public int getField(String name) {
        return getColumnIndex(name);
    }

    public int getIndex(String name) {
        return getColumnIndex(name);
    }

    public int getFieldKey(String name) {
        return getColumnIndex(name);
    }

    public int getProperty(String name) {
        return getColumnIndex(name);
    }

    public boolean hasField(String name) {
        return schema.hasColumn(name);
    }

    public boolean hasColumn(String name) {
        return schema.hasColumn(name);
    }

    public Object getKey() {
        // Reads whichever column the schema names as key, and returns null until that column has
        // been set.
        return values[schema.getKeyIndex()];
    }

    public Object getId() {
        return getKey();
    }

    public Object getKeyValue() {
        return getKey();
    }

    public Object getValue(int index) {
        return values[index];
    }

    public boolean isNull(int index) {
        return values[index] == null;
    }

    public boolean isFieldNull(int index) {
        return isNull(index);
    }

    public String getString(int index) {
        Object value = values[index];
        // Any non-null value becomes text through toString, so a stored Long 42 reads as "42".
        return value == null ? null : value.toString();
    }

    public String getText(int index) {
        return getString(index);
    }

    public String getStringField(int index) {
        return getString(index);
    }

    public String getStringValue(int index) {
        return getString(index);
    }

    public String getValueAsString(int index) {
        return getString(index);
    }

    public String formatValue(int index) {
        return getString(index);
    }

    /**
     * Coerces the stored value to a Long. Numbers go through longValue, which truncates, so 3.9f
     * gives 3. Booleans give 1 or 0. Anything else is parsed from its text, so text such as "abc"
     * throws NumberFormatException.
     */
    public Long getNullableLong(int index) {
        Object value = values[index];
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        return Long.parseLong(value.toString());
    }

    public Long getLongOrNull(int index) {
        return getNullableLong(index);
    }

    public long getLong(int index) {
        Long value = getNullableLong(index);
        // An unset or null column reads as 0, the same as a stored 0. The nullable form tells
        // these two cases apart.
        return value == null ? 0L : value;
    }

    public long getLong(int index, long defaultValue) {
        Long value = getNullableLong(index);
        return value == null ? defaultValue : value;
    }

    public long getLongField(int index) {
        return getLong(index);
    }

    public String getNullableString(int index) {
        return getString(index);
    }

    public String getStringOrNull(int index) {
        return getString(index);
    }

    public String getOptionalString(int index) {
        return getString(index);
    }

    public String getStringAt(int index) {
        return getString(index);
    }

    public String readString(int index) {
        return getString(index);
    }

    public Long getLongObject(int index) {
        return getNullableLong(index);
    }

    public Long getLongValue(int index) {
        return getNullableLong(index);
    }

    /**
     * The result is a Long boxed as Number, so a float stored by setFloatField comes back
     * truncated.
     */
    public Number getNumber(int index) {
        return getNullableLong(index);
    }

    public long getLongOrDefault(int index, long defaultValue) {
        return getLong(index, defaultValue);
    }

    public long getLongField(int index, long defaultValue) {
        return getLong(index, defaultValue);
    }

    public void putString(int index, String value) {
        setValue(index, value);
    }

    public void putLong(int index, long value) {
        // The long is autoboxed to a Long before it is stored.
        setValue(index, value);
    }

    public void setValue(int index, Object value) {
        values[index] = value;
        // The column is marked even when value is null, so a later update can write an explicit
        // null.
        assigned[index] = true;
    }

    public void set(int index, Object value) {
        setValue(index, value);
    }

    public void put(int index, Object value) {
        setValue(index, value);
    }

    public void setField(int index, Object value) {
        setValue(index, value);
    }

    public void setString(int index, Object value) {
        // Stores the text of any object, so the Long 7 becomes the String "7". A null stays null,
        // but the column is still marked as assigned.
        setValue(index, value == null ? null : value.toString());
    }

    public void setStringField(int index, String value) {
        setValue(index, value);
    }

    public void putStringField(int index, String value) {
        setValue(index, value);
    }

    public void setLong(int index, long value) {
        setValue(index, value);
    }

    public void setLongField(int index, long value) {
        setValue(index, value);
    }

    public void putLongField(int index, long value) {
        setValue(index, value);
    }

    public void setFloatField(int index, float value) {
        // The value is stored as a boxed Float. Long reads truncate it, so 2.5f reads as 2.
        setValue(index, value);
    }

    /**
     * The values in column order, separated by ", " as in a table dump.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                text.append(", ");
            }
            // A null value appends as "null", so the values 1, null, "a" print as "1, null, a".
            text.append(values[i]);
        }
        return text.toString();
    }
}
