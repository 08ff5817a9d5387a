/*
 * Full-source controller that tracks, for labels counted as shared, how many selected items belong
 * to other users. It uses that count to show or hide the share and delete actions in the
 * multiselect menu. addSelectedItem, removeSelectedItem and deselectAll adjust the counter around
 * the base selection calls, and refreshSelectionState reads it after the base refresh. For a
 * shared label, selectAll queries the label's items on an I/O thread and, back on the main thread,
 * stores the row count as the counter before refreshing the menu.
 */
package com.gallavio.android.activities;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.view.MenuItem;

import app.mediametadata.MediaMetadataUtils;
import storage.SqlCursor;

import com.gallavio.android.controller.AndroidFullSourceViewController;
import com.gallavio.android.source.media.AbstractMediaSource;
import com.gallavio.android.source.media.FolderThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.util.Log;
import com.gallavio.zefiro.R;

import io.reactivex.Observable;
import java.util.Map;

import ui.FolderItemView;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import ui.ThumbnailsScreen;

public class BaseListFragment extends AndroidFullSourceViewController {

    private static final String TAG_LOG = "AndroidChronologicalFullViewController";
    /**
     * This is needed to keep track of the number of other users objects selected while in
     * multi-select mode (share and delete are possible only if there isn't
     * any object owned by other users among the selected ones).
     */
    private int otherUsersItemsSelected = 0;

    /**
     * Starts as DEFAULT and only changes through setViewOrder.
     */
    private ThumbnailsGridViewController.ViewOrder viewOrder = ThumbnailsGridViewController.ViewOrder.DEFAULT;

    public BaseListFragment(ThumbnailsScreen m, Controller c) {
        super(m, c);
    }

    @Override
    public void setViewOrder(ThumbnailsGridViewController.ViewOrder viewOrder) {
        this.viewOrder = viewOrder;
    }

    @Override
    protected void removeSelectedItem(Long itemId) {
        // Mirrors addSelectedItem: the counter is lowered only for shared labels and items not
        // owned by the current user, and this happens before the base removal.
        if (isSharedLabel() && !MediaMetadataUtils.isOwnedByCurrentUser(getItemMetadata(itemId))) {
            otherUsersItemsSelected--;
        }
        super.removeSelectedItem(itemId);
    }

    @Override
    protected void addSelectedItem(Long itemId) {
        // Example: in a shared label, selecting two items owned by others and one own item leaves
        // the counter at 2.
        if (isSharedLabel() && !MediaMetadataUtils.isOwnedByCurrentUser(getItemMetadata(itemId))) {
            otherUsersItemsSelected++;
        }
        super.addSelectedItem(itemId);
    }

    /**
     * Shows or hides the share and delete items of the multiselection
     * menu depending on whether other users items are selected.
     */
    @Override
    protected boolean refreshSelectionState() {

        boolean superValue = super.refreshSelectionState();
        // When the base refresh reports false, the menu is left untouched and false is passed on.
        if (superValue) {
            if (isSharedLabel()) {
                // Example: 3 items selected with 1 owned by another user gives false; with none
                // owned by others it gives true, and an empty selection always hides the action.
                boolean showShare = selectedItemIds.size()>0 && otherUsersItemsSelected<=0;
                MenuItem shareMenuItem = actionMenu.findItem(R.id.menuid_share);
                if (shareMenuItem != null) {
                    shareMenuItem.setVisible(showShare);
                }
                boolean showDelete = selectedItemIds.size()>0 && otherUsersItemsSelected<=0;
                MenuItem deleteMenuItem = actionMenu.findItem(R.id.menuid_multiselect_delete);
                if (deleteMenuItem != null) {
                    deleteMenuItem.setVisible(showDelete);
                }
            } else {
                // Outside shared labels only the share action is managed, visible whenever
                // anything is selected; delete is left as the base set it.
                MenuItem shareMenuItem = actionMenu.findItem(R.id.menuid_share);
                if (shareMenuItem != null) {
                    shareMenuItem.setVisible(selectedItemIds.size()>0);
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public ThumbnailsGridViewController.ViewOrder getViewOrder() {
        return viewOrder;
    }

    @Override
    public void deselectAll() {
        if (isSharedLabel()) {
            // The other-users count is reset before the base deselect, and only for shared labels.
            otherUsersItemsSelected = 0;
        }
        super.deselectAll();
    }

    @Override
    public FolderItemView getItemView() {
        return new FolderThumbnailView((Activity)view.getResult());
    }

    @Override
    public boolean isActive()
    {
        return true;
    }

    @Override
    public void restoreState(Map<String, Object> state) {
        super.restoreState(state);
    }

    @Override
    public void saveState(Map<String, Object> state) {
        super.saveState(state);
    }

    /**
     * Select the all the thumbnails in the current source or in the current selection context.
     */
    @Override
    public boolean selectAll() {
        boolean result = super.selectAll();
        if (isSharedLabel()) {
            // Without a plugin, the base result is returned and the counter keeps its current
            // value.
            AbstractMediaSource plugin = (AbstractMediaSource) account;
            if (plugin == null) {
                return result;
            }
            try {
                // The label query runs on the I/O scheduler, while applyItemCount or
                // logSelectionError runs on the main thread after selectAll has already returned.
                Observable.fromCallable(() -> loadItemById(plugin))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                complete -> applyItemCount(complete),
                                error -> logSelectionError(error)
                        );
            } catch (Exception e) {
                Log.error(TAG_LOG, BaseListFragment::selectAllErrorMessage, e);
            }
        }
        return result;
    }

    /** A DEFAULT label filter counts as shared once it has been shared; any other only with origin SHARED. */
    protected boolean isSharedLabel() {
        Label label = getLabelFilter();
        if (label == null) {
            return false;
        }
        // Origins are compared as strings, so a null origin matches neither constant and yields
        // false.
        return Labels.Origin.DEFAULT.toString().equals(label.getOrigin())
                ? label.haveBeenShared() : Labels.Origin.SHARED.toString().equals(label.getOrigin());
    }

    private SqlCursor loadItemById(AbstractMediaSource plugin) throws Exception {
        return plugin.queryItemsByLabel(getLabelFilter().getId());
    }

    private void applyItemCount(SqlCursor result) throws Exception {
        if (result != null) {
            try {
                // The counter becomes the full row count of the label query, and the cursor is
                // closed even if reading the count throws.
                otherUsersItemsSelected = result.getCount();
            } finally {
                result.close();
            }
            // The menus are refreshed only when a cursor came back; a null result leaves both the
            // counter and the menu as they were.
            refreshSelectionState();
        }
    }

    private static void logSelectionError(Throwable thrown) throws Exception {
        Log.error(TAG_LOG, BaseListFragment::selectionErrorMessage, thrown);
    }

    private static String selectionErrorMessage() {
        return "error selecting items ";
    }

    private static String selectAllErrorMessage() {
        return "Error handling the 'select all'";
    }
}
