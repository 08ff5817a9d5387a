/*
 * MatrixCursor that reports each column's type from a fixed array instead of deriving it from the
 * stored value.
 */
package com.gallavio.client.controller;

import android.database.MatrixCursor;

public class TypedMatrixCursor extends MatrixCursor {
    private int[] types;

    public TypedMatrixCursor(String[] columnNames, int[] types, int initialCapacity) {
        super(columnNames, initialCapacity);

        this.types = types;
    }

    @Override
    public int getType(int columnIndex) {
        return types[columnIndex];
    }
}
