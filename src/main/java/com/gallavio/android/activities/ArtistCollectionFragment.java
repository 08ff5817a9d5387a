/*
 * Artist-grouped view of the media collection, built on the full-source view base. It supplies its
 * own controller, placeholder strings and placeholder index. It wraps an artist adapter into the
 * shared adapter group, where the adapter starts disabled until refreshSelection enables it.
 * Cursor updates and adapter toggles are posted rather than run in the caller, and multiselection
 * stays hidden in the options menu. Opening an artist starts a filtered source activity keyed by
 * the placeholder index and the artist name.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;

import androidx.recyclerview.widget.RecyclerView;

import adapter.ArtistAdapter;
import adapter.CursorRecyclerAdapter;
import adapter.MediaMetadataAdapter;

import app.media.plugin.MediaTypePluginRegistry;
import app.screen.ScreenView;

import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.zefiro.R;

/**
 * Shows the media collection grouped by artist
 *
 */
public class ArtistCollectionFragment extends AbstractFullSourceView  {

    /**
     * Artist adapter created in createAdapter; it stays null until then, which is why updateCursor
     * checks it before use.
     */
    private CursorRecyclerAdapter adapter;

    @Override
    protected ThumbnailsGridViewController createController() {
        return new ArtistTracksController(this, controller);
    }

    @Override
    protected int getSourceResId() {
        return 2131232393;
    }

    @Override
    protected String placeholderTitle() {
        return messageLookup.getString("source_placeholder_artist_view_title");
    }

    @Override
    protected String placeholderText() {
        return messageLookup.getString("source_placeholder_artist_view_description");
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Runs the base setup, but its return value is dropped because this view returns
        // adapterGroup instead.
        super.createAdapter();
        adapter = new ArtistAdapter(
            getHostActivity(),
            getPresenter(),
            MediaTypePluginRegistry.createResolver((ScreenView) getResult()),
            getPresenter(),
            createFolderCallback(),
            getSource().supportsThumbnails()
        );

        ((MediaMetadataAdapter)adapter).setTable(
            getPresenter().getActiveTable());
        adapterGroup.registerAdapter(adapter);
        // Registered disabled, so the group shows no artist rows until refreshSelection(true)
        // enables them.
        adapterGroup.setAdapterEnabled(adapter, false);
        return adapterGroup;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        hideMenuItem(menu, R.id.menuid_enter_multiselect);

        // Disable multiselection for artist collection view
        updateMultiselectMenuItem();
    }

    protected void updateMultiselectMenuItem() {
        // Disable multiselection for artist collection view
        multiselectItem.setVisible(false);
    }

    public void openArtistFilteredView(String artistName) {
        Intent sourceIntent = new Intent(getActivity(), AndroidSourceFilteredView.class);
        // The filtered view receives this fragment's placeholder index as its source id, plus the
        // artist name to filter on.
        sourceIntent.putExtra("_sourceId", getPlaceholderIndex());
        sourceIntent.putExtra("_artist", artistName);
        startActivity(sourceIntent);
    }

    @Override
    protected int getPlaceholderIndex() {
        return 512;
    }

    private void updateCursor(Cursor cursor) {
        if (adapter != null) {
            // A different cursor replaces the old one through changeCursor; the same cursor only
            // triggers a redraw of its current rows.
            boolean isNew = adapter.getCursor() != cursor;
            if (isNew) {
                adapter.changeCursor(cursor);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void hideMenuItem(Menu menu, int menuId) {
        MenuItem menuItem = menu.findItem(menuId);
        if (null != menuItem) {
            menuItem.setVisible(false);
        }
    }

    public void refreshSelection(boolean selection) {
        // Deferred through post; adapterGroup is checked for null when the runnable runs, not when
        // it is posted.
        post(
            new Runnable() {
                @Override
                public void run() {
                    if (adapterGroup != null) {
                        adapterGroup.setAdapterEnabled(adapter, selection);
                    }
                }
            }
        );
    }

    public void updateCursorOnUi(Cursor c) {
        post(() -> updateCursor(c));
    }
}
