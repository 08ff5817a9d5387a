/*
 * Shows the items of a collection in a RecyclerView grid, with the collection looked up in
 * CollectionRegistry by the id stored in the fragment arguments, and adds a multi-select mode
 * driven by a support action mode. createAdapter builds the collection and the
 * MultiselectSelectionHandler together and wires the handler as the adapter's action listener.
 * Selection changes then flow back through onSelectionChanged to the title and the action-mode
 * menu. Choosing the enter-multiselect option starts the action mode, whose callback inflates the
 * multiselect menu; destroying the mode turns selection off and clears the selection. Load
 * progress and errors arrive through the CollectionListener callbacks, and item taps open a file
 * or media preview screen.
 */
package com.gallavio.android.activities;

import app.ui.BaseActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import adapter.CollectionAdapter;

import com.gallavio.android.controller.ActionModeBusCallback;
import com.gallavio.client.collection.ItemCollection;
import com.gallavio.client.collection.LoadCollectionResult;
import com.gallavio.client.collection.ViewTypes;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.controller.ViewHandler;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import media.CollectionDownloader;
import media.CollectionListener;
import media.CollectionRegistry;
import media.SelectionListener;
import media.SelectionModel;

import app.connectivity.NetworkStatusObserver;

import app.sync.refresh.RefreshablePlugin;

import app.screen.ScreenNavigator;
import app.screen.ScreenView;

import ui.Refreshable;

import java.util.ArrayList;
import java.util.List;

/**
 * Allow displaying items from a collection in a grid.
 */
public abstract class CollectionGridFragment extends AbstractThumbnailsGridFragment implements CollectionListener, SelectionListener, Refreshable {

    /**
     * Argument key for the collection id; getCollectionId returns -1 when the key is absent.
     */
    public static String EXTRA_COLLECTION_ID_KEY = "EXTRA_PARAM_COLLECTION_ID";

    /**
     * Argument key for the layout type, stored as the enum ordinal.
     */
    public static String EXTRA_LAYOUT_TYPE_KEY = "EXTRA_PARAM_LAYOUT_TYPE";

    /**
     * Created anew in each onCreateView, after destroying any previous instance, and destroyed in
     * onDestroy.
     */
    private ViewHandler presenter;

    /**
     * Assigned in createAdapter; null until the adapter has been created.
     */
    protected SelectionModel selectionController;

    /**
     * Non-null only while the multiselect action mode is shown; it decides whether
     * updateActionBarTitle writes to the action mode or to the action bar.
     */
    private ActionMode actionMode;

    /**
     * Assigned in createAdapter; the selection handler, the adapter and the menu updates all work
     * on this same instance.
     */
    private ItemCollection collection;

    protected ItemCollection getCollection() {
        return collection;
    }

    protected abstract ViewHandler createPresenter();

    @Override
    protected int getPlaceholderIndex() {
        return 0;
    }

    @Override
    public RefreshablePlugin getRefreshPlugin() {
        return null;
    }

    private ItemCollection createCollection() {
        return CollectionRegistry.lookup(
                getCollectionId());
    }

    protected void createSelectionController() {
        selectionController = new MultiselectSelectionHandler(collection, this);
    }

    /**
     * Returns a new Bundle when none is set, so the with... builders can be chained before the
     * fragment has any arguments.
     */
    private Bundle getArgumentsOrEmpty() {
        Bundle arguments = getArguments();
        return arguments == null ? new Bundle() : arguments;
    }

    private long getCollectionId() {
        return getArguments().getLong(EXTRA_COLLECTION_ID_KEY, -1);
    }

    private void updateActionBarTitle(ActionBar actionBar) {
        if (actionMode != null) {
            actionMode.setTitle(getActionBarTitle(true));
        } else if (actionBar != null) {
            actionBar.setTitle(getActionBarTitle(false));
        }
    }

    /**
     * Returns early when the fragment has no activity; otherwise the title update is posted to the
     * UI thread.
     */
    private void postActionBarUpdate() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) return;

        final ActionBar supportActionBar = activity.getSupportActionBar();
        getHostActivity().runOnUiThread(() -> {
            updateActionBarTitle(supportActionBar);
        });
    }

    /**
     * In multi-selection with, say, 3 selected items, the ${N} placeholder of the selected-items
     * text becomes 3; with none selected the select-items prompt is used; outside selection the
     * title is the app name.
     */
    protected String getActionBarTitle(boolean multiSelection) {
        String title;
        if (multiSelection) {
            int selectedItemCount = selectionController.getSelectedCount();
            if (selectedItemCount > 0) {
                title = StringUtils.replace(messageLookup.getString("actionbar_items_selected"),
                        "${N}", "" + selectedItemCount);
            } else {
                title = messageLookup.getString("actionbar_select_items");
            }


        } else {
            title = messageLookup.getString("app_name");
        }

        return title;
    }

    /**
     * Action-mode callback that keeps the mode and its menu, so the title and menu updates made
     * elsewhere can reach them.
     */
    private class MultiselectActionModeCallback extends ActionModeBusCallback {

        private Menu menu;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The mode is stored before the title update, so updateActionBarTitle writes to the
            // action mode rather than to the action bar.
            this.menu = menu;
            actionMode = mode;

            MenuInflater inflater = mode.getMenuInflater();

            inflateMultiselectMenu(inflater, menu);
            postActionBarUpdate();

            super.onCreateActionMode(mode, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            return handleMultiselectItem(mode, item, selectionController);
        }

        public Menu getMenu() {
            return menu;
        }

    }

    // -----------------------------------------------------------------------------
    // Accessible methods
    // -----------------------------------------------------------------------------
    protected void inflateMultiselectMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.menu_collection_multiselect, menu);
    }

    /**
     * Runs in two passes: the first switch lets select all and select none through but, when
     * offline, blocks every other item by showing a toast and closing the mode; the second
     * performs the action. Returns true only for handled items.
     */
    protected boolean handleMultiselectItem(ActionMode mode, MenuItem item, SelectionModel controller) {
        // Every action except the selection ones needs a connection
        switch (item.getItemId()) {
            case R.id.menuid_multiselect_selectall:
            case R.id.menuid_multiselect_selectnone:
                break;
            default:
                if (!NetworkStatusObserver.getInstance().getStatus().isConnected()) {
                    ScreenView mContentView = (ScreenView) getHostActivity();
                    Controller.getInstance().getSyncManager().showToast(mContentView, messageLookup.getString("no_connection_toast"));
                    mode.finish();
                    return false;
                }
                break;
        }
        switch (item.getItemId()) {
            case R.id.menuid_multiselect_download: {
                // The selected ids are copied into a new list for the downloader, and the mode
                // closes once the download has been handed off.
                List activeSelectionIds = controller.getSelectedIds();

                ArrayList selectedList = new ArrayList<>(activeSelectionIds);
                CollectionDownloader downloader = new CollectionDownloader();
                downloader.downloadItems(selectedList, collection, (ScreenView) getHostActivity());
                mode.finish();

                return true;
            }
            case R.id.menuid_multiselect_selectall: {
                controller.selectAll();
                return true;
            }

            case R.id.menuid_multiselect_selectnone: {
                controller.clearSelection();
                return true;
            }
            // Unknown items close the action mode and report not handled.
            default:
                mode.finish();
                return false;
        }
    }

    /**
     * Select all and select none swap visibility: with 5 items, 5 selected shows only select none
     * and 4 selected shows only select all. An empty collection with nothing selected also counts
     * as all selected. Download is visible only when at least one item is selected.
     */
    protected void updateMultiselectMenu(Menu menu, int selectedCount) {
        boolean hasSelections = selectedCount > 0;
        boolean allSelected = selectedCount == collection.getItemsCount();

        MenuItem downloadItem = menu.findItem(R.id.menuid_multiselect_download);
        if (downloadItem != null) {
            downloadItem.setVisible(hasSelections);
        }
        MenuItem selectItem = menu.findItem(R.id.menuid_multiselect_selectall);
        MenuItem selectNoneItem = menu.findItem(R.id.menuid_multiselect_selectnone);

        // Without both selection items in the menu, only the download item is updated.
        if (selectItem == null || selectNoneItem == null) {
            return;
        }

        if (allSelected) {
            selectItem.setVisible(false);
            selectNoneItem.setVisible(true);
        } else {
            selectItem.setVisible(true);
            selectNoneItem.setVisible(false);
        }
    }

    /**
     * Selection model that also refreshes the adapter, the title and the action-mode menu, and
     * starts or ends the action mode as selection mode turns on or off.
     */
    protected class MultiselectSelectionHandler extends SelectionModel {

        /**
         * Set when selection mode turns on; updateMenu does nothing while it or its menu is null.
         */
        MultiselectActionModeCallback actionModeCallback;

        MultiselectSelectionHandler(ItemCollection collection, SelectionListener selectionListener) {
            super(collection, selectionListener);
        }

        private void updateMenu() {
            if (actionModeCallback != null && actionModeCallback.getMenu() != null) {
                Menu menu = actionModeCallback.getMenu();

                final int selectedCount = selectionController.getSelectedCount();
                updateMultiselectMenu(menu, selectedCount);
            }
        }

        private void notifyAdapterChanged() {
            // Rebinds every row, so selection markers follow select all and clear selection.
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        @Override
        public void clearSelection() {
            super.clearSelection();
            notifyAdapterChanged();
        }

        @Override
        public void selectAll() {
            super.selectAll();
            notifyAdapterChanged();
        }

        @Override
        protected void onSelectionChanged() {
            super.onSelectionChanged();
            postActionBarUpdate();
            updateMenu();
        }

        @Override
        public void setSelectionMode(boolean value) {
            super.setSelectionMode(value);

            // Turning on creates a callback whose destroy hook clears actionMode and turns
            // selection mode off, so closing the mode from the UI also leaves selection mode.
            if (value) {
                actionModeCallback = new MultiselectActionModeCallback() {
                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        actionMode = null;
                        setSelectionMode(false);
                        super.onDestroyActionMode(mode);
                    }
                };
                BaseActivity activity = (BaseActivity) getHostActivity();
                activity.startSupportActionMode(actionModeCallback);
            } else {
                // Finishing the mode leads to onDestroyActionMode, which sets actionMode to null
                // before its own setSelectionMode(false) call, so that nested call does not finish
                // the mode again.
                if (actionMode != null) {
                    actionMode.finish();
                    actionModeCallback = null;
                }

                clearSelection();
            }
        }
    }

    /**
     * Handle item click as a simple selection of the item.
     * Depending on the item type, open a preview activity.
     */
    @Override
    public void onItemSelected(int position) {
        // The preview screen gets the collection id and position; file items go to the file
        // preview and every other view type goes to the media preview.
        ScreenNavigator syncManager = Controller.getInstance().getSyncManager();

        Bundle args = new Bundle();

        args.putLong(CollectionItemPreviewActivity.COLLECTION_ID_EXTRA, getCollectionId());
        args.putInt(CollectionItemPreviewActivity.COLLECTION_POSITION_EXTRA, position);

        if (ViewTypes.ViewType.FILE.equals(collection.getItemViewType(position))) {
            syncManager.showScreenBundle(
                    Controller.ScreenID.COLLECTION_FILE_ITEM_PREVIEW_SCREEN_ID,
                    args);
        } else {
            syncManager.showScreenBundle(
                    Controller.ScreenID.COLLECTION_MEDIA_ITEM_PREVIEW_SCREEN_ID,
                    args);
        }
    }

    /**
     * Grid controller with no plugin, no data source and no item handling; its callbacks are
     * no-ops, so clicks, reloads and the action bar are handled only by this fragment.
     */
    @Override
    protected ThumbnailsGridViewController createController() {
        return new ThumbnailsGridViewController(this, Controller.getInstance()) {
            @Override
            protected boolean refreshSelectionState() {
                return false;
            }

            @Override
            public RefreshablePlugin getPlugin() {
                return null;
            }

            @Override
            public Object getDataSource() {
                return null;
            }

            // Implement the ThumbnailsGridViewController methods
            @Override
            protected void openItem(Long itemId) {
                // DO NOTHING
            }

            @Override
            public void notifyDataChanged() {
                // DO NOTHING
            }

            @Override
            public void reloadItems() {
                // DO NOTHING
            }

            @Override
            public boolean isActive() {
                return false;
            }

            @Override
            public void updateActionBar() {
                // DO NOTHING
            }
        };
    }

    /**
     * The collection and the selection handler must exist before the adapter, which uses both;
     * this is where collection is first assigned.
     */
    @Override
    protected RecyclerView.Adapter createAdapter() {
        collection = createCollection();
        createSelectionController();

        return new CollectionAdapter((ScreenView) getHostActivity(), getLayoutType(), collection, computeSpanCount())
                .setActionListener(selectionController)
                .setLoadListener(this);
    }

    /**
     * Builder-style setter that adds the id to any arguments already set and returns this fragment
     * for chaining.
     */
    public CollectionGridFragment withCollectionId(long collectionId) {
        Bundle arguments = getArgumentsOrEmpty();
        arguments.putLong(EXTRA_COLLECTION_ID_KEY, collectionId);

        setArguments(arguments);
        return this;
    }

    public CollectionGridFragment withLayoutType(ThumbnailsGridView.LayoutType type) {
        Bundle arguments = getArgumentsOrEmpty();
        arguments.putInt(EXTRA_LAYOUT_TYPE_KEY, type.ordinal());

        setArguments(arguments);
        return this;
    }

    @Override
    public void flush() {

    }

    /**
     * Falls back to Grid when no layout type argument was given.
     */
    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        if (getArguments().containsKey(EXTRA_LAYOUT_TYPE_KEY)) {
            return ThumbnailsGridView.LayoutType.fromOrdinal(getArguments().getInt(EXTRA_LAYOUT_TYPE_KEY));
        }

        return ThumbnailsGridView.LayoutType.Grid;
    }

    /**
     * Shows the progress view inside emptyView while the collection loads; onLoadFinished removes
     * it and hides emptyView.
     */
    @Override
    public void onLoadStarted() {
        emptyView.setVisibility(View.VISIBLE);
        View.inflate(getHostActivity(), R.layout.vwprogress, emptyView);

    }

    @Override
    public void onLoadFinished(LoadCollectionResult result) {
        emptyView.removeAllViews();
        emptyView.setVisibility(View.GONE);

        // Only errors are reported: the error key is localized and passed to postToast.
        if (result.getStatus() == LoadCollectionResult.Status.Error) {
            String errorKey = result.getErrorKey();
            String error = messageLookup.getString(errorKey);

            Controller.getInstance().getSyncManager().postToast(error);
        }
    }

    /**
     * Does nothing without a RecyclerView or an adapter; any exception from the reload is logged
     * rather than thrown.
     */
    @Override
    public void reloadCollection() {
        try {
            if (recyclerView == null || recyclerView.getAdapter() == null) {
                // NOTHING TO DO
                return;
            }

            CollectionAdapter adapter = (CollectionAdapter) recyclerView.getAdapter();
            if (adapter == null) {
                return;
            }

            adapter.reloadCollection();
        } catch (Exception e) {
            Log.error("AndroidCollectionView", CollectionGridFragment::getUpdateErrorMessage, e);
        }
    }

    private static String getUpdateErrorMessage() {
        return "Cannot update the view";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setRefreshEnabled(false);

        // A view can be recreated for the same fragment, so the old presenter is destroyed before
        // a new one is attached.
        if (presenter != null) {
            presenter.destroy();
        }
        presenter = this.createPresenter();
        presenter.attach(this);

        return view;
    }

    // -----------------------------------------------------------------------------------------------------------
    // Activity methods
    // -----------------------------------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.destroy();
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * The enter-multiselect item turns on selection mode, which starts the action mode; other
     * items fall through to the parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menuid_enter_multiselect:
                selectionController.setSelectionMode(true);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {

    }

    /**
     * The new span count goes to the adapter and to whichever of the two grid layout managers is
     * in use, then all rows are rebound for the new column count.
     */
    @Override
    protected void updateLayout(boolean delay) {
        super.updateLayout(delay);

        // Col count changed - update the adapter and the layout manager
        CollectionAdapter adapter = (CollectionAdapter) recyclerView.getAdapter();
        adapter.setColumnCount(computeSpanCount());

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager).setSpanCount(computeSpanCount());
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager) layoutManager).setSpanCount(computeSpanCount());
        }

        recyclerView.getAdapter().notifyDataSetChanged();
    }
}
