/*
 * Static helpers over Android Cursors: they read a column's type, turn the cursor's current row
 * into a Label using the label table schema from the Controller, and move a cursor to the row
 * whose column holds a given value. The seek helpers leave the cursor either on the matching row
 * or before the first row, so callers can test its position afterwards.
 */
package android;

import android.database.Cursor;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.util.LogUtils;

import storage.SqlCursor;

public class AndroidDataUtils {

    public static int getColumnType(Cursor source, int columnIndex) {
        return source.getType(columnIndex);
    }

    public static Label readLabel(Cursor cursor) {
        Label l = null;
        // Returns null for a null cursor or one already past its last row; otherwise it reads the
        // current row, so the caller must position the cursor first.
        if(cursor != null && !cursor.isAfterLast()) {
            l = Labels.toLabel(SqlCursor.fromCursor(cursor,
                    Controller.getInstance().getLabels().getLabelsTable().getSchema()));
        }
        return l;
    }

    public static void seekId(Cursor cursor, Long localId) {
        seekToValue(cursor, localId, "id");
    }

    public static void seekToValue(Cursor cursor, Long desiredValue, String columnId) {
        LogUtils.debug("AndroidDataUtils", "Seeking id " + desiredValue);
        int idIndex = cursor.getColumnIndexOrThrow(columnId);
        // Always restarts from the first row, so the scan covers the whole result wherever the
        // cursor was before.
        cursor.moveToFirst();
        LogUtils.debug("AndroidDataUtils", "Moved to first item ");
        while(!cursor.isAfterLast()) {
            long currentId = cursor.getLong(idIndex);
            // desiredValue is unboxed here for a numeric comparison with the column's long value.
            if(currentId == desiredValue) {
                LogUtils.debug("AndroidDataUtils", "found item with id " + desiredValue + " at position " + cursor.getPosition() + "/" + cursor.getCount());
                break;
            }
            cursor.moveToNext();
        }
        // Example: seeking 7 over ids 3 and 5 walks past the end, so the cursor is moved to
        // position -1, before the first row, instead of being left after the last.
        if(cursor.isAfterLast()) {
            LogUtils.debug("AndroidDataUtils", "unable to find itm wit id " + desiredValue + ", going back to before first");
            cursor.moveToPosition(-1);
        }
    }
}
