package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.altarel.IMP.medialibrary.ExistingGroup;
import com.altarel.IMP.medialibrary.PropertyMap;
import com.altarel.IMP.medialibrary.PropertySet;
import com.altarel.util.URL;

import java.util.Date;

/**
 * Turns the media library's rows into entities and their values into rows. A column's value type
 * gives the Java type of its values: 0 String, 1 Integer, 2 Long, 3 Double, 4 Float, 5 URL (text),
 * 6 Date (epoch milliseconds), 7 byte array.
 */
final class EntityCodec {

    private EntityCodec() {
    }

    /** The row's _id. */
    static long readObjectId(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(DataModel.idProperty.getName()));
    }

    /** Puts the row's non-null values of the given columns into the map; the key column is left out. */
    static void readProperties(Cursor cursor, PropertyMap propertymap, ColumnDef[] columns) {
        for (ColumnDef column : columns) {
            int index = cursor.getColumnIndex(column.name);
            if (column.primaryKey || index < 0 || cursor.isNull(index)) {
                continue;
            }
            Object value;
            switch (column.valueType) {
                case 1:
                    value = cursor.getInt(index);
                    break;
                case 2:
                    value = cursor.getLong(index);
                    break;
                case 3:
                    value = cursor.getDouble(index);
                    break;
                case 4:
                    value = cursor.getFloat(index);
                    break;
                case 5:
                    value = new URL(cursor.getString(index));
                    break;
                case 6:
                    value = new Date(cursor.getLong(index));
                    break;
                case 7:
                    value = cursor.getBlob(index);
                    break;
                default:
                    value = cursor.getString(index);
                    break;
            }
            propertymap.put(column.property, value);
        }
    }

    /** Builds the entity of the class with the row's id and values. */
    static ExistingGroup createEntity(Class<?> entityClass, long objectId, boolean valid, PropertyMap propertymap,
            PropertySet propertyset) throws ReflectiveOperationException {
        return (ExistingGroup) entityClass
                .getConstructor(long.class, boolean.class, PropertyMap.class, PropertySet.class)
                .newInstance(objectId, valid, propertymap, propertyset);
    }

    /** The entity's values of the table's columns (null ones as NULL); the key is objectId unless it is 0. */
    static ContentValues toContentValues(PropertyMap values, long objectId, TableDef tabledef) {
        ContentValues contentvalues = new ContentValues(tabledef.columns.length);
        for (ColumnDef column : tabledef.columns) {
            if (column.primaryKey) {
                if (objectId != 0L) {
                    contentvalues.put(column.name, objectId);
                }
                continue;
            }
            Object value = values.get(column.property);
            if (value == null) {
                contentvalues.putNull(column.name);
            } else if (value instanceof Date) {
                contentvalues.put(column.name, ((Date) value).getTime());
            } else if (value instanceof URL) {
                contentvalues.put(column.name, ((URL) value).asString());
            } else if (value instanceof byte[]) {
                contentvalues.put(column.name, (byte[]) value);
            } else if (value instanceof Double || value instanceof Float) {
                contentvalues.put(column.name, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                contentvalues.put(column.name, ((Number) value).longValue());
            } else {
                contentvalues.put(column.name, value.toString());
            }
        }
        return contentvalues;
    }

    /** The value as an SQL literal for the column: numbers as written, dates in ms, the rest quoted. */
    static String toSqlLiteral(Object value, ColumnDef column) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Date) {
            return Long.toString(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof URL) {
            return DatabaseUtils.sqlEscapeString(((URL) value).asString());
        }
        return DatabaseUtils.sqlEscapeString(value.toString());
    }
}
