/*
 * Adds two behaviours to a full-source view controller. The multiselect play menu item is shown
 * only while items are selected. When marks are enabled, each thumbnail row with list actions is
 * marked from the item player's state. Item views are folder row thumbnails built on the view's
 * activity.
 */
package com.gallavio.android.activities;

import io.reactivex.disposables.Disposable;

import android.app.Activity;

import com.gallavio.android.controller.AndroidFullSourceViewController;
import com.gallavio.android.source.media.FolderRowThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.zefiro.R;

import ui.FolderItemView;
import ui.ListActions;

public class MediaSourceFragment extends AndroidFullSourceViewController {


    public MediaSourceFragment(AbstractFullSourceView view, Controller controller) {
        super(view, controller);
    }

    @Override
    protected boolean refreshSelectionState() {
        boolean result = false;

        result = super.refreshSelectionState();

        // The play item changes only when the base refresh reports true; for example, 3 selected
        // ids make it visible and 0 hide it.
        if (result) {
            // the play button
            // is enabled only if we have something selected
            if (actionMenu.findItem(R.id.menuid_multiselect_play) != null) {
                boolean enable = (selectedItemIds.size() > 0);
                actionMenu.findItem(R.id.menuid_multiselect_play).setVisible(enable);
            }
        }

        return result;
    }

    @Override
    public FolderItemView getItemView() {
        // A new row view each call, built on the view's result cast to an Activity.
        return new FolderRowThumbnailView((Activity)view.getResult());
    }

    @Override
    public Disposable bindThumbnail(ThumbnailView thumbnail, StorageRecord record, ThumbnailView.ThumbnailHandle handle) {
        // The base binding runs first and its Disposable is returned unchanged; marks are applied
        // after it.
        Disposable result = super.bindThumbnail(thumbnail, record, handle);

        if (isMarksEnabled()) {
            if (thumbnail instanceof ListActions) {
                ListActions action = (ListActions) thumbnail;

                // Only the row of the player's current item gets a state from the player
                // status; every other row is reset.
                Long downloadId = account.getItemPlayer().getPlaybackState().getItemId();
                // Long equality on the record id; a null player item id never matches, so that row
                // is reset.
                if (record.getId().equals(downloadId)) {
                    int command = account.getItemPlayer().getStatus();
                    // Status 1 marks the row as preparing, 2 as playing, and any other value as non-playing.
                    switch(command) {
                        case 1:
                            action.markAsPreparing();
                            break;
                        case 2:
                            action.markAsPlaying();
                            break;
                        default:
                            action.markAsNonPlaying();
                    }
                } else {
                    action.markAsNonPlaying();
                }
            }
        }

        return result;
    }

    @Override
    public boolean isActive() {
        // Always true, whatever the state of the view.
        return true;
    }
}
