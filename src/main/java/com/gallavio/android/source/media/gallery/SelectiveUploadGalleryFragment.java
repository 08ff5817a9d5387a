/*
 * A fragment that shows the gallery as a two-column grid of native folders, with the items of a
 * folder shown once one is opened. createAdapter builds the folder adapter and adds it to the
 * inherited adapterGroup. The presenter's folder state decides whether the folder adapter or the
 * inherited item adapter is enabled. Cursor updates are posted to run later, and then either swap
 * the folder adapter's cursor or refresh it. Select-all calls and cursor updates depend on
 * galleryAdapter, which exists only after createAdapter has run.
 */
package com.gallavio.android.source.media.gallery;

import android.database.Cursor;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.recyclerview.widget.RecyclerView;

import adapter.CursorRecyclerAdapter;
import adapter.MediaMetadataAdapter;
import adapter.NativeFolderAdapter;

import app.media.plugin.MediaTypePluginRegistry;
import app.screen.ScreenView;

import com.gallavio.android.activities.SelectiveUploadSourceFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.zefiro.R;

import viewstate.FullSourceViewState;

public class SelectiveUploadGalleryFragment extends SelectiveUploadSourceFragment {

    /**
     * Null until createAdapter runs; applyCursor returns early while it is null.
     */
    private CursorRecyclerAdapter galleryAdapter;

    /**
     * Changed only through setFolderMode; updateFolderState reads the presenter instead of this
     * flag.
     */
    private boolean folderMode = true;


    public SelectiveUploadGalleryFragment() {
        super();
        // Without this, the fragment's menu callbacks would not be called.
        setHasOptionsMenu(true);
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.Grid;
    }

    private NativeFolderAdapter createNativeFolderAdapter() {
        NativeFolderAdapter nativeFolderAdapter = new NativeFolderAdapter(getHostActivity(),
                getPresenter(),
                MediaTypePluginRegistry.createResolver((ScreenView) getHostActivity()),
                getPresenter(),
                createFolderCallback(),
                true);

        return nativeFolderAdapter;
    }

    @Override
    protected int getGridColumnCount() {
        return 2;
    }

    @Override
    protected int getPlaceholderIndex() {
        return 2048;
    }

    @Override
    protected void onSearchStateChanged(FullSourceViewState vs) {
        super.onSearchStateChanged(vs);
        if (vs.getSearching()) {
            // update query result
            getPresenter().refreshAll();
        }
    }

    /** Creates the menu items */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_selectiveupload_gallery, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menuid_show_watchfolders) {
            Controller.getInstance().getSyncManager().showScreenById(Controller.ScreenID.WATCHFOLDER_SELECTION_SCREEN_ID);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Select all is offered only while some items are still unselected.
        menu.findItem(R.id.menuid_multiselect_selectall).setVisible(!isAllSelected());
        // The grid keeps one layout (getLayoutType), so Layout is not offered.
        layoutItem.setVisible(false);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The inherited call runs first. Its return value is ignored, and adapterGroup, with the
        // folder adapter added, is returned instead.
        super.createAdapter();

        galleryAdapter = createNativeFolderAdapter();
        ((MediaMetadataAdapter)galleryAdapter).setTable(getPresenter().getActiveTable());

        adapterGroup.addAdapter(galleryAdapter, true);

        return adapterGroup;
    }

    public boolean isAllSelected() {
        return adapterGroup.isAllSelected(galleryAdapter);
    }

    public void setAllSelected(boolean selected) {
        adapterGroup.setAllSelected(galleryAdapter, selected);
    }

    /**
     * True while the folder list is shown, false while one folder's items are shown.
     */
    public boolean isFolderMode() {
        return folderMode;
    }

    public void setFolderMode(boolean folderMode) {
        this.folderMode = folderMode;
    }

    /**
     * Shows the folder list, or the items of the open folder, as the presenter tells.
     */
    public void updateFolderState() {
        boolean inFolder = getPresenter().isInFolder();
        // The two adapters are switched in opposite directions, so at most one of them is enabled.
        // If itemsAdapter is null, only the folder adapter is switched.
        adapterGroup.setAdapterEnabled(galleryAdapter, !inFolder);
        if (itemsAdapter != null) {
            adapterGroup.setAdapterEnabled(itemsAdapter, inFolder);
        }
    }

    public void updateCursor(final Cursor cursor) {
        final SelectiveUploadGalleryFragment fragment = this;
        // The cursor is applied only when the posted task runs, not during this call.
        this.post(() -> fragment.applyCursor(cursor));

    }

    private void applyCursor(Cursor cursor) {
        if (galleryAdapter == null) {
            return;
        }
        // A different cursor replaces the current one; the same cursor only triggers a full
        // refresh so its new contents are redrawn.
        if (galleryAdapter.getCursor() != cursor) {
            galleryAdapter.changeCursor(cursor);
        } else {
            galleryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean requiresLogin() {
        return super.requiresLogin();
    }
}
