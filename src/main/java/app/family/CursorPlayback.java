/*
 * Exposes the rows of a cursor as a playback script. Each row's id column becomes an ItemLocation
 * tied to the given media source, and the script size is the row count. Every method shares and
 * moves the same cursor. reset closes it, and after that it must not be used.
 */
package app.family;

import android.database.Cursor;

import app.sync.refresh.RefreshablePlugin;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.Playback;

public class CursorPlayback extends Playback {

    private final Cursor cursor;
    private RefreshablePlugin mediaSource;
    private String idColumn;

    public CursorPlayback(Cursor c, RefreshablePlugin mediaSource) {
        this.mediaSource = mediaSource;
        // Prefers an 'id' column and falls back to '_id'; the choice is made once, here.
        if(c.getColumnIndex("id") != -1) {
            idColumn = "id";
        } else {
            idColumn = "_id";
        }
        cursor = c;
        // A cursor that is not on a row is moved to the first one, so a fresh cursor at -1 starts
        // the script at index 0.
        if ((cursor.isBeforeFirst()) || (cursor.isAfterLast())) {
            cursor.moveToFirst();
            position = new Playback.ScriptPosition(0, 0L);
        }
        position = new Playback.ScriptPosition(cursor.getPosition(), 0L);
    }

    @Override
    public ItemLocation getItemAt(ScriptPosition scriptPosition) {
        // An out-of-range index makes moveToPosition fail, which yields ItemLocation.EMPTY.
        return cursor.moveToPosition(scriptPosition.getIndex()) ? new ItemLocation(cursor.getLong(cursor.getColumnIndexOrThrow(idColumn)), mediaSource) : ItemLocation.EMPTY;
    }

    @Override
    public ItemLocation[] getItems() {
        int size = getScriptSize();
        int currentCursorPos = cursor.getPosition();
        int idColumn = cursor.getColumnIndexOrThrow(this.idColumn);
        ItemLocation[] itemLocations = new ItemLocation[size];

        // Walks the rows from the start and then restores the earlier cursor position, so callers
        // relying on it are unaffected; an empty cursor leaves a zero-length array.
        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                itemLocations[(i++)] = new ItemLocation(cursor.getLong(idColumn), mediaSource);
            } while ((cursor.moveToNext()) && (i < size));
        }
        cursor.moveToPosition(currentCursorPos);
        return itemLocations;
    }

    @Override
    public void reset() {
        cursor.close();
    }

    @Override
    public int getScriptSize() {
        return cursor.getCount();
    }

    @Override
    public boolean removeItem(Long item, RefreshablePlugin itemSource) {
        // Never removes anything and always returns false.
        return false;
    }
}
