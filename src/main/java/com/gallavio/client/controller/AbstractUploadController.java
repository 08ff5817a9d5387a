/*
 * Base controller for a selective upload screen. It holds the current screen view, the source
 * being uploaded from and a ProfileScreen that a subclass builds in createTransferController,
 * which initController calls. Most queries and actions go straight to that screen's presenter. The
 * lifecycle callbacks pass the view in and out and forward confirm, cancel and destroy to the
 * screen. uploadSelected sends the selection through the bandwidth saver, which then either
 * uploads and closes the screen or falls back to continueWithUpload.
 */
package com.gallavio.client.controller;

import app.mediametadata.MediaMetadataUtils;
import app.screen.MenuView;
import app.screen.ScreenNavigator;
import app.screen.ScreenResult;
import app.screen.ScreenView;

import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.transfer.upload.PendingUploadRepository;

import messages.MessageLookup;

import ui.ProfileScreen;

import java.util.Vector;

public abstract class AbstractUploadController implements ViewLifecycleListener {

    /**
     * The current screen view, used as the target of toasts and closeScreen calls; onViewCreated
     * replaces it and onDestroy sets it to null.
     */
    protected MenuView transfer;

    protected Controller controller;

    protected AbstractSource source;

    /**
     * Null until initController runs; every method except onPause, onDestroy, onViewCreated,
     * startSearch and canNavigateBack dereferences it without a check.
     */
    protected ProfileScreen transferController;

    protected MessageLookup strings;

    protected ScreenNavigator transferManager;

    public AbstractUploadController(MenuView transferView,
            Controller controller,
            AbstractSource source,
            PendingUploadRepository pendingUploads) {
        transfer = transferView;
        this.source = source;
        this.controller = controller;
        // The message lookup and screen navigator are read from the controller once here and kept
        // for the controller's lifetime.
        strings = controller.getSourceManager();
        transferManager = controller.getSyncManager();
    }

    /**
     * Used as the decline action in checkBandwidthSaver. It uploads the selected items as a manual
     * upload, shows the message, then closes the screen.
     */
    private void continueWithUpload() {
        // The false passed here is the same flag that complete() passes on as
        // confirmedAfterWarning when the transfer goes ahead.
        transferController.getPresenter().uploadSelectedItems(false);
        controller.getSyncManager().showToast(transfer,
                strings.getMessage("upload_will_take_place_upon_next_wifi"));
        controller.getSyncManager().closeScreen(transfer);
    }

    @Override
    public void onDestroy() {
        // The view reference is dropped first, so later toasts or closes go to null rather than to
        // a destroyed screen.
        setTransfer(null);
        if (transferController != null) {
            transferController.destroy();
        }
    }

    @Override
    public void onViewCreated(ScreenView screen) {
        setTransfer((MenuView) screen);
        if (this.transferController != null) {
            transferController.onConfirm();
        }
    }

    public boolean areAllItemsSelected() {
        // Returns false while the presenter is not yet available instead of failing.
        return
            ((transferController.getPresenter()
                    != null)
              &&
             transferController.getPresenter().areAllSelected());
    }

    public boolean hasSelectableItems() {
        // True only when at least one item is selected, not merely when items exist.
        return ((transferController.getPresenter() != null) &&
                transferController.getPresenter().getSelectedCount() > 0);
    }

    public void exitSearch() {
        transferController.getPresenter().exitSearch();
    }

    /**
     * Unlike hasSelectableItems, this has no null check on the presenter.
     */
    public int getSelectedItemsCount() {
        return transferController.getPresenter().getSelectedCount();
    }

    protected AbstractSource getSource() {
        return source;
    }

    public void initController(boolean playbackMode) {
        // The cast requires the subclass to return a ProfileScreen; any other ScreenResult fails
        // here with a ClassCastException.
        transferController = (ProfileScreen) createTransferController();
    }

    public boolean isSearchActive() {
        return transferController.getPresenter().hasSearchFilter();
    }

    public boolean navigateBack() {
        // The presenter gets the first chance to consume back; when it declines, the screen is
        // closed, so the method returns true on both paths.
        if (transferController.getPresenter().onBackPressed()) {
            return true;
        } else {
            transferManager.closeScreen(transfer);
            return true;
        }
    }

    public void showIllicitItemsError()
    {
        // The toast depends on how many ids are selected: with one, a singular message is shown
        // only if that id still has a record in the source table; with more than one, a plural
        // message; with zero, nothing.
        int selectionType = transferController.getPresenter().getSelectedIdsCount();
        if (selectionType == 1)
        {
            Vector<Long> ids = transferController.getPresenter().getSelectedIdsVector();
            if (!ids.isEmpty())
            {
                long id = ids.firstElement();
                StorageRecord item = MediaMetadataUtils.getItemByKey(id, getSource().getTable());
                if (item != null)
                {
                    String title = strings.getPairMessage("illicit_item_share_error_long",
                            getSource().getName());
                    controller.getSyncManager().showToast(transfer,
                            title);
                }
            }
        }
        else if (selectionType > 1)
        {
            String title = strings.getPairMessage("illicit_items_share_error_long",
                    getSource().getName());
            controller.getSyncManager().showToast(transfer,
                    title);
        }
    }

    protected abstract ScreenResult createTransferController();

    public void onPause() {
        if (transferController != null) {
            transferController.onCancel2();
        }
    }

    /**
     * Null-safe for both the controller and its presenter, unlike isSearchActive or getSelectedItemsCount.
     */
    public boolean canNavigateBack() {
        // Returns false when either the screen or its presenter is missing, otherwise the
        // presenter's active state.
        return (transferController != null && transferController.getPresenter() != null) ?
                transferController.getPresenter().isActive() : false;
    }

    public void selectAllItems() {
        transferController.getPresenter().selectAllItems();
    }

    public void setAllSelected(boolean value) {
        transferController.getPresenter().setMultiSelectEnabled(value);
    }

    protected void setTransfer(MenuView transfer) {
        this.transfer = transfer;
    }

    public boolean startSearch() {
        // Guards only the screen; the presenter itself is not null-checked.
        return transferController != null
                && transferController.getPresenter().isCancelled();
    }

    public void deselectAllItems() {
        transferController.getPresenter().deselectAll();
    }

    public void uploadSelected()
    {
        // The largest selected item decides the check, so one big file is enough to trigger the
        // bandwidth path.
        long transferSize = transferController.getPresenter().getLargestSelectedItemSize();
        BandwidthSaverController.BandwidthTask bandwidthTask = new BandwidthSaverController.BandwidthTask() {

            @Override
            public boolean isBandwidthAvailable(long currentNetworkThreshold) {
                // True when the largest item exceeds the threshold: size 5,000,000 against
                // threshold 2,000,000 gives true, equal values give false.
                return transferSize > currentNetworkThreshold;
            }

            @Override
            public void complete(boolean confirmedAfterWarning) {
                transferController.getPresenter().uploadSelectedItems(confirmedAfterWarning);
                controller.getSyncManager().closeScreen(transfer);
            }
        };
        // Bound to this instance, so declining uploads with the flag false, shows the
        // wait-for-wifi toast and closes the current view.
        BandwidthSaverController.DeclineAction handler = AbstractUploadController.this::continueWithUpload;
        controller.getBandwidthSaver()
                .checkTransfer(transfer, bandwidthTask, handler, false, true, false);
    }
}
