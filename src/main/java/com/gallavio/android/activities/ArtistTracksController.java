/*
 * Supplies a cursor of artists to an ArtistCollectionFragment, one row per artist with a
 * per-artist track count, and opens an artist-filtered view when a row is tapped. getArtistCursor
 * builds the cursor lazily: it queries the active table through buildTrackQuery and loadTracks and
 * caches the result in the cursor field. refresh, reloadItems and reloadContent each clear that
 * cache and then, when a view is attached, push getArtistCursor's result to it, so each of them
 * leads to a new query. The view field is cast to ArtistCollectionFragment wherever
 * fragment-specific calls are made.
 */
package com.gallavio.android.activities;

import android.database.Cursor;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.ExtendableTable;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.Log;

import storage.SqlCursor;

import java.io.IOException;
import java.util.Map;

public class ArtistTracksController extends MediaSourceFragment {

    /**
     * Cached artist cursor; null means no query has run since the last reset, and getArtistCursor
     * fills it on demand.
     */
    private Cursor cursor;

    public ArtistTracksController(AbstractFullSourceView owner, Controller c) {
        super(owner, c);
    }

    /**
     * The cache is cleared and the fresh cursor pushed only when a view is attached;
     * notifyDataChanged runs either way.
     */
    protected void reloadContent() {
        if (view != null) {
            resetView();
            refreshView();
            updateAdapterCursor();
        }
        notifyDataChanged();
    }

    @Override
    public void refresh() {
        // Shows the progress state and then reloads; the two false calls below have no effect,
        // because those helpers act only when asked to show something.
        setProgressVisible(true);
        setEmptyViewVisible(false);
        setErrorViewVisible(false);

        reloadItems();
    }

    @Override
    public void onThumbnailClicked(ThumbnailView itemView) {
        openItem(itemView.getItemId());
    }

    @Override
    public void onThumbnailLongClicked(ThumbnailView itemView) {
        // A long click does the same as a plain click: it opens the artist's filtered view.
        openItem(itemView.getItemId());
    }

    @Override
    protected void openItem(Long itemId) {
        StorageRecord item = getItemMetadata(itemId);
        if (item != null) {
            int artistColumn = item.getFieldIndex("trackArtist");
            String artist = item.getString(artistColumn);
            // Tracks with no artist open under the same "Various Artists" label that
            // buildTrackQuery groups them under, so the filter matches the grouped row.
            artist = artist == null ? "Various Artists" : artist;

            ((ArtistCollectionFragment) view).openArtistFilteredView(artist);
        }
    }

    /**
     * Drops the cached artist cursor, so the next refresh queries again.
     */
    private void resetView() {
        clearCursor();
    }

    /**
     * Only a true value with an attached view has an effect; hiding is a no-op.
     */
    private void setEmptyViewVisible(boolean visible) {
        if (visible && view != null) {
            view.showEmptyState();
        }
    }

    /**
     * Delegates to the empty state, so an error shows the same screen as an empty result.
     */
    private void setErrorViewVisible(boolean visible) {
        setEmptyViewVisible(visible);
    }

    /**
     * Base columns of each result row; the per-artist count column is added separately in
     * buildTrackQuery.
     */
    private String[] getProjection() {
        return new String[]{
                "_id",
                "media_type"
        };
    }

    /**
     * Column aliases for the query come from the account's extras map.
     */
    private Map<String, String> getColumnAliases() {
        return account.getExtras();
    }

    private void clearCursor() {
        cursor = null;
    }

    /**
     * One row per artist: the group column maps a null artist to "Various Artists", and the extra
     * "count" column adds a "trackNumber" count per artist. The last condition filters on the deleted column with the value 0.
     */
    private FilterCriteria buildTrackQuery(Table table) {
        FilterCriteria criteria = table.newCriteria();
        criteria.setColumns(getProjection());
        criteria.setColumnAliases(getColumnAliases());
        criteria.setSortColumn("trackArtist");
        criteria.addColumn("count", "COUNT(trackArtist) AS trackNumber");
        criteria.setGroupColumn("COALESCE(trackArtist,\"Various Artists\")");
        criteria.addCondition(table.getColumnIndex("deleted"), true, 0, 0);

        return criteria;
    }

    /**
     * Opens the table, runs the artist query and closes the table in the finally block; an
     * IOException from any of these steps is only logged, and a failed select returns null instead
     * of a cursor.
     */
    private Cursor loadTracks(Table table) {
        SqlCursor tracks = null;
        try {
            table.open();
            tracks = (SqlCursor) table.select(buildTrackQuery(table));
        } catch (IOException e) {
            Log.log(e.getMessage());
        } finally {
            try {
                table.close();
            } catch (IOException e) {
                Log.log(e.getMessage());
            }
        }
        return tracks != null ? tracks.getCursor() : null;
    }

    private void updateAdapterCursor() {
        if (view != null) {
            ((ArtistCollectionFragment) view).updateCursorOnUi(getArtistCursor());
        }
    }

    /**
     * The cached cursor is dropped first, so getArtistCursor queries again and the adapter gets a fresh
     * cursor rather than the old one.
     */
    private void resetCursor() {
        clearCursor();
        updateAdapterCursor();
    }

    @Override
    public void reloadItems() {
        resetCursor();
    }

    private void setProgressVisible(boolean visible) {
        ((ArtistCollectionFragment) view).refreshSelection(visible);
    }

    private Cursor queryArtistCursor() {
        Table table = (ExtendableTable) getActiveTable();
        return loadTracks(table);
    }

    /**
     * Queries on first use or after a reset; a failed query leaves cursor null, so the next call
     * queries again.
     */
    public Cursor getArtistCursor() {
        if (cursor == null) {
            cursor = queryArtistCursor();
        }
        return cursor;
    }
}
