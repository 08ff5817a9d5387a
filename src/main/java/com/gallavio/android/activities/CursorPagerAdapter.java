/*
 * Feeds a fragment pager from a database cursor. Each page is built by the subclass's
 * createFragment, with the cursor first moved to that page's row. setCursor swaps in a cursor and
 * starts an empty cache that maps positions to fragments. instantiateItem fills that cache,
 * destroyItem empties it, and getCachedFragment and getItemPosition read it, so they only know the
 * pages the pager currently holds.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public abstract class CursorPagerAdapter extends FragmentStatePagerAdapter {

    private SparseArray<Object> fragmentCache;
    protected Context context;
    protected Cursor cursor;
    protected boolean cursorValid;

    public CursorPagerAdapter(Context context, FragmentManager fm, Cursor cursor) {
        super(fm);
        setCursor(context, cursor);
    }

    /**
     * Looks up the _ID column first and falls back to a column named "id". When neither column
     * exists, the second lookup throws IllegalArgumentException out of this method.
     */
    private int getIdColumnIndex(Cursor cursor) {
        if (cursor == null) {
            return -1;
        } else {
            try {
                return cursor.getColumnIndexOrThrow(
                        BaseColumns._ID);
            } catch (Exception e) {
                return cursor.getColumnIndexOrThrow("id");
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        if(cursorValid) {
            // Positions past the end are clamped to the last row: with 5 rows, position 7 builds
            // the fragment for row 4.
            if(position >= cursor.getCount()) position = cursor.getCount() - 1;

            cursor.moveToPosition(position);
            return createFragment(context, cursor);
        }
        return null;
    }

    public Fragment getCachedFragment(int position) {
        Fragment fragment = (Fragment) this.fragmentCache.get(position, null);
        // On a cache miss, getItem builds a fresh fragment that is neither cached nor added to the
        // pager.
        return fragment == null ? this.getItem(position) : fragment;
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        // The position is dropped from the cache before the base call, so it goes even if the base
        // throws; an IllegalStateException from the base is swallowed.
        this.fragmentCache.remove(position);

        try {
            super.destroyItem(container, position, object);
        } catch (IllegalStateException e) {
            // ignored
        }

    }

    public abstract Fragment createFragment(Context context, Cursor cursor);

    void setCursor(Context context, Cursor cursor) {
        boolean cursorPresent = cursor != null;
        this.cursor = cursor;
        this.cursorValid = cursorPresent;
        this.context = context;
        // Throws when a non-null cursor has neither id column, so setCursor fails for such a
        // cursor.
        this.getIdColumnIndex(cursor);
        // Sized from the new cursor's row count, or 0 without a cursor; fragments cached for the
        // previous cursor are dropped.
        this.fragmentCache = new SparseArray(this.getCount());
    }

    public int getCount() {
        return this.cursorValid ? this.cursor.getCount() : 0;
    }

    public int getItemPosition(Object object) {
        int index = this.fragmentCache.indexOfValue(object);
        // A fragment missing from the cache gets -1 from indexOfValue, returned as is, which
        // equals POSITION_UNCHANGED; a cached one reports the position it was stored under.
        return index < 0 ? index : this.fragmentCache.keyAt(index);
    }

    public Object instantiateItem(ViewGroup container, int position) {
        if (!this.cursorValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        } else if (!this.cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        } else {
            Object fragment = super.instantiateItem(container, position);
            this.fragmentCache.put(position, fragment);
            return fragment;
        }
    }
}
