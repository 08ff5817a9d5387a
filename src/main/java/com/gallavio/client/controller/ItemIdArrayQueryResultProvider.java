/*
 * Wraps a fixed vector of item ids as a query result. loadItems exposes the ids as a one-column
 * cursor, and the Parcelable methods write and read them as a long array so the provider can pass
 * through an Android parcel.
 */
package com.gallavio.client.controller;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import app.mediasource.MediaSourceQuery;
import storage.SqlCursor;

import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.TableSchema;

import java.util.Arrays;
import java.util.Vector;

public class ItemIdArrayQueryResultProvider extends AndroidQueryResultProvider {

    private final Vector<Long> itemIds;

    public ItemIdArrayQueryResultProvider(Vector<Long> itemIds) {
        this.itemIds = itemIds;
    }

    @Override
    protected MediaSourceQuery buildResult(Object body) {
        return null;
    }

    /**
     * A null array gives null; otherwise each value is boxed in place, so {3, 7} becomes {3L, 7L}.
     */
    public static Long[] boxLongArray(long[] array) {
        if (array == null) {
            return null;
        }

        final Long[] ret = new Long[array.length];
        for (int i = 0; i < array.length; i++) {
            ret[i] = (Long)array[i];
        }
        return ret;
    }

    /**
     * Null elements become nullValue, so {5, null} with -1 gives {5, -1}.
     */
    public static long[] unboxLongArray(Long[] array, long nullValue) {
        if (array == null) {
            return null;
        }

        final long[] ret = new long[array.length];
        for (int i = 0; i < array.length; i++) {
            Long l = array[i];
            ret[i] = l == null ? nullValue : (long)l;
        }
        return ret;
    }

    /**
     * Returns the item ids as a cursor with a single _id column.
     * @param isForward not used
     * @return
     */
    @Override
    public RecordCursor loadItems(Object isForward) {

        final int size = itemIds.size();
        // The cursor has one row per id, in vector order, under a single integer column named _id.
        final TypedMatrixCursor c = new TypedMatrixCursor(new String[] { "_id" }, new int[] { Cursor.FIELD_TYPE_INTEGER }, size);
        final Object[] row = new Object[1];
        for (Long l : itemIds) {
            row[0] = l;
            c.addRow(row);
        }
        return new SqlCursor(c, new TableSchema("items", new String[] { "_id" }, new int[] { 1 }, null, -1, false));
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        final Long[] childIds = new Long[itemIds.size()];
        itemIds.toArray(childIds);
        // Null ids are written as -1, so after a trip through a parcel they come back as -1, not
        // null.
        out.writeLongArray(unboxLongArray(childIds, -1l));
    }

    ItemIdArrayQueryResultProvider(Parcel in) {
        // The superclass reads its part first, so the fields are read in the same order that
        // writeToParcel wrote them.
        super(in);
        itemIds = new Vector<Long>();
        itemIds.addAll(Arrays.asList(boxLongArray(in.createLongArray())));
    }

    /**
     * Android uses this creator to rebuild instances from a parcel and to allocate arrays of them.
     */
    public static final Parcelable.Creator<ItemIdArrayQueryResultProvider> CREATOR = new Parcelable.Creator<ItemIdArrayQueryResultProvider>() {
        @Override
        public ItemIdArrayQueryResultProvider createFromParcel(Parcel src) {
        return new ItemIdArrayQueryResultProvider(src);
    }

    @Override
    public ItemIdArrayQueryResultProvider[] newArray(int size) {
        return new ItemIdArrayQueryResultProvider[size];
    }
    };
}
