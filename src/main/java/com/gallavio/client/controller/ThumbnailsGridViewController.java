package com.gallavio.client.controller;

import app.platform.ServiceLocator;
import app.screen.ScreenNavigator;
import app.screen.ScreenView;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.ThumbnailBinder;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.network.ConnectivityChangeMessage;
import com.gallavio.network.NetworkStatus;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;
import com.gallavio.util.bus.BusMessage;

import io.reactivex.Observable;

import java.util.Collection;
import java.util.Map;
import java.util.Vector;

import messages.MessageLookup;

import eventbus.BusListener;
import eventbus.GlobalEventBus;

/**
 * The base class for all the controllers that deal with a grid of thumbnails.
 * There are two different modes: "view" and "edit" (also called "multi-select").
 * The "multi-select" mode refers to the user selecting multiple items for
 * performing some actions on them in a group.
 * A long press brings the user to the "multi-select" mode.
 */
public abstract class ThumbnailsGridViewController implements ThumbnailBinder, TokenCallback, BusListener {

    /**
     * getSelectedItemIds hands out this same collection, so callers see later changes.
     */
    protected final Vector<Long> selectedItemIds = new Vector<Long>();
    private final static String logTag = "ThumbnailsGridViewController";

    protected ThumbnailsGridView gridView;
    protected MessageLookup strings;
    protected Customization customization;
    protected ScreenNavigator messageDisplay;
    private boolean marksEnabled = true;

    protected Controller controller;

    public enum ViewOrder {
        DEFAULT,
        BY_CREATION_DATE,
        BY_UPLOAD_DATE,
        BY_MODIFICATION_DATE
    }
    
    /**
     * The current search filter
     */
    protected String searchFilter;

    /**
     * Indicate if the grid is currently in multi select mode.
     * In multi select mode more than one item can be selected.
     */
    protected boolean multiSelectMode = false;

    /**
     * Indicate if the grid is currently in single select mode.
     * In this mode at most one item is selected at a time.
     */
    protected boolean singleSelectMode = false;

    /**
     * Views without an item or an id are ignored. Items over a limit are never selected: the
     * refusal is only logged and shown to the user.
     */
    protected void selectItem(final ThumbnailView view) {
        if (view.getItem() == null) {
            return;
        }

        final Long itemId = view.getItemId();
        if (itemId == null) {
            return;
        }

        final ItemSelectability selectability = getItemSelectability(itemId);

        switch (selectability) {
            case NOT_SELECTABLE_DUE_TO_MAX_SIZE:
                Log.warn(logTag, ()-> maxSizeLimitMessage());
                messageDisplay.postToast(getMaxSizeMessage());
                break;
            case NOT_SELECTABLE_DUE_TO_MAX_ITEMS_COUNT:
                Log.warn(logTag, ()-> maxItemsLimitMessage());
                messageDisplay.postToast(getMaxItemsMessage());
                break;
            case SELECTABLE:
                toggleSelection(view);
                break;
        }
    }

    /**
     * In single-select mode, tapping the already selected item clears the whole selection.
     * Otherwise the item is marked and added.
     */
    private void toggleSelection(final ThumbnailView view) {
        if (singleSelectMode && view.isItemSelected()) {
            view.setItemSelected(false);
            deselectAll();
        } else {
            view.setItemSelected(true);
            addSelectedItem(view.getItemId());
        }
    }

    private void deselectItem(final ThumbnailView view) {
        view.setItemSelected(false);
        removeSelectedItem(view.getItemId());
    }

    protected String getMaxSizeMessage() {
        return StringUtils.replace(
                strings.getMessage("multiselect_cannot_select_for_size"),
                "${MAX_SIZE}",
                StringUtils.formatSize(
                        customization.getUploadMaxFileSize(),
                        strings.getMessage("accountsettings_unitsKB"),
                        strings.getMessage("accountsettings_unitsMB"),
                        strings.getMessage("accountsettings_unitsGB")
                ));
    }

    private String getMaxItemsMessage() {
        return strings.getIndexedMessage("multiselect_max_selectable_items_count_message",
                customization.getMaxSelectableItemsCount());
    }

    private static String maxItemsLimitMessage() {
        return "The item is not selectable due to max items count limit";
    }

    private static String maxSizeLimitMessage() {
        return "The item is not selectable due to max size limit";
    }

    /**
     * Does nothing when the mode is unchanged, so the enter and exit hooks fire once per
     * transition. Leaving the mode clears the whole selection through exitMultiSelectMode.
     */
    private void applyMultiSelect(final boolean enabled) {
        if (multiSelectMode != enabled){
            multiSelectMode = enabled;
            if (isMultiSelectMode()) {
                onMultiSelectEntered();
            }
            else {
                exitMultiSelectMode();
            }
        }
    }

    /**
     * Tries thumbnailPath, then previewPath, and stops probing once one is present. If neither is
     * present, the last non-empty path is still attached and false is returned. If both paths are
     * empty, nothing is attached.
     */
    protected boolean bindThumbnailImage(final ThumbnailView convertView,
            final ThumbnailView.ThumbnailHandle thumbnailHandle,
            final ThumbnailsProvider.ThumbnailInfo item) {
        String thumbnailPath = null;
        boolean imageAvailable = false;
        final String[] thumbnailPathList = new String[] {item.thumbnailPath, item.previewPath};

        for (int i = 0; i < thumbnailPathList.length; ++i) {
            final String path = thumbnailPathList[i];
            if (!imageAvailable && !StringUtils.isEmpty(path)) {
                imageAvailable = convertView.hasThumbnail(path);
                thumbnailPath = path;
            }
        }

        if (StringUtils.isNotEmpty(thumbnailPath)) {
            convertView.attachThumbnail(thumbnailPath, thumbnailHandle);
        }
        return imageAvailable;
    }

    public void setMarksEnabled(final boolean marksEnabled) {
        this.marksEnabled = marksEnabled;
    }

    /**
     * Sets the flag directly, without the enter or exit hooks that setMultiSelectEnabled triggers.
     */
    public void setMultiSelectMode(final boolean multiSelectMode) {
        this.multiSelectMode = multiSelectMode;
    }

    public void setSingleSelectMode(final boolean singleSelectMode) {
        this.singleSelectMode = singleSelectMode;
    }

    /**
     * In multi-select mode, back requests leaving the mode (applied later) and returns true. With
     * a non-empty filter, back clears it and reloads, returning before updateActionBar runs.
     * Otherwise back is not consumed.
     */
    public boolean handleBackPressed() {
        boolean handled = false;
        Log.debug(logTag, () -> backPressedMessage());
        
        if (isMultiSelectMode()) {
            handled = true;
            setMultiSelectEnabled(false);
        } else if (isSearching() || isSearchFilterApplied()) {
            if (StringUtils.isNotEmpty(getSearchFilter())) {
                this.onSearchQuery("");
                return true;
            }
        }

        updateActionBar();

        return handled;
    }

    public abstract void updateActionBar();

    /**
     * Reloads only when a non-empty filter was set before clearing.
     */
    public void clearSearchFilter() {
        final boolean searching = hasSearchFilter();
        searchFilter = null;
        if (searching) {
            reloadItems();
        }
    }

    /**
     * Shows the dialog to change the layout of the thumbnails
     * @param currentLayout the current layout, counted from 1
     */
    public void showActionLayoutDialog(final int currentLayout) {
        final ScreenView screen = (ScreenView) gridView.getResult();
        final CharSequence[] layouts = new CharSequence[] {
            strings.getMessage("actionbar_action_layout_huge"),
            strings.getMessage("actionbar_action_layout_large"),
            strings.getMessage("actionbar_action_layout_medium"),
            strings.getMessage("actionbar_action_layout_small"),
            strings.getMessage("actionbar_action_layout_tiny")
        };
        final ThumbnailsGridViewController controller = this;

        ServiceLocator.getDialogManager().showRadioDialog(screen,
                strings.getMessage("actionbar_action_layout"), layouts, currentLayout-1, strings.getMessage(
                        "dialog_ok"),
                (which) -> controller.publishSelection(which));
    }

    private void publishSelection(final Integer which) {
        selectionSubject.onNext(which);

    }

    private void handleClick(final ThumbnailView view) {
        onThumbnailClicked(view);
    }

    private void handleLongClick(final ThumbnailView view) {
       onThumbnailLongClicked(view);
    }

    protected void resetSearchFilter() {
        searchFilter = null;
    }

    /**
     * Remove the given item from the set of the selected items.
     *
     * @param itemId the item id to be deselected
     */
    protected void removeSelectedItem(final Long itemId) {
        selectedItemIds.remove(itemId);
        updateSelectionUi();
    }

    /**
     * Handles the exit from the multi select mode.
     */
    protected void exitMultiSelectMode() {
        Log.info(logTag, ()-> exitModeMessage());
        deselectAll();
    }

    /**
     * Action to be taken when the multi select mode is entered
     */
    protected void onMultiSelectEntered() { }

    protected io.reactivex.subjects.PublishSubject<Integer> selectionSubject = io.reactivex.subjects.PublishSubject.create();

    public Observable<Integer> getSelectionObservable() {
        return selectionSubject;
    }

    public ThumbnailsGridViewController(final ThumbnailsGridView gridView, final Controller controller) {
        this.gridView = gridView;
        this.controller = controller;
        strings = controller.getSourceManager();
        customization = controller.getCustomization();
        messageDisplay = controller.getSyncManager();

        GlobalEventBus.register(ConnectivityChangeMessage.class, this);
    }

    /**
     * Any status other than null or DISCONNECTED refreshes the grid.
     */
    @Override
    public void onBusMessage(final BusMessage message) {
        if (message instanceof ConnectivityChangeMessage) {
            final ConnectivityChangeMessage cMessage = (ConnectivityChangeMessage)message;

            // Ignore messages without a status or reporting a disconnection
            final NetworkStatus status = cMessage.getNetworkStatus();
            if (status == null || status == NetworkStatus.DISCONNECTED) {
                return;
            }

            notifyDataChanged();
        }
    }

    public ViewOrder getViewOrder() {
        return ViewOrder.DEFAULT;
    }

    public void setViewOrder(final ViewOrder order) {
        //do nothing
    }

    public String getViewTitle() {
        return gridView != null ? gridView.getTitle() : null;
    }

    protected abstract void openItem(Long itemId);

    /**
     * Refresh the grid selection state.
     * @return  true if the selection state has been refreshed, false in case the refresh is not performed.
     */
    protected abstract boolean refreshSelectionState();

    protected abstract void notifyDataChanged();

    public void tearDown() {
        //do nothing
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    public abstract Object getDataSource();

    public abstract RefreshablePlugin getPlugin();

    public abstract void reloadItems();

    public abstract boolean isActive();

    /**
     * @return Returns the search filter or null if it is not applied
     */
    public String getSearchFilter() {
        return searchFilter;
    }

    /**
     * @return Returns the currently selected ids.
     */
    public final Collection<Long> getSelectedItemIds() {
        return selectedItemIds;
    }

    /**
     * @return true if the grid is currently in single select mode.
     *    In this mode at most one item is selected at a time
     */
    public boolean isSingleSelectMode() {
        return singleSelectMode;
    }

    public void saveState(final Map<String, Object> outState) {
        // do nothing
    }

    public void restoreState(final Map<String, Object> savedState) {
        //do nothing
    }

    public void refresh() {
        reloadItems();
    }

    public boolean isSearching() {
        return hasSearchFilter();
    }

    /**
     * Only the count limit is checked here. With a limit of 3 and 3 items selected, a fourth is
     * refused. NOT_SELECTABLE_DUE_TO_MAX_SIZE can only come from an override.
     */
    protected ItemSelectability getItemSelectability(final Long itemId) {
        if (getSelectedCount() >= getMaxItemsCount()) {
            return ItemSelectability.NOT_SELECTABLE_DUE_TO_MAX_ITEMS_COUNT;
        }
        return ItemSelectability.SELECTABLE;
    }

    /**
     * Return true if the item/row corresponding to the given ThumbnailView is currently selected
     *
     * @return true if the item corresponding to the given ThumbnailView is currently selected
     */
    public boolean isViewSelected(final ThumbnailView view) {
        return isItemSelected(view.getItemId());
    }

    public boolean isItemSelected(final Long itemId) {
        return selectedItemIds.contains(itemId);
    }

    /**
     * Leaves selectedItemIds untouched. It only resets the filter and reloads when a filter is
     * set.
     */
    public void exitSearch() {
        if (isSearching()) {
            resetSearchFilter();
            reloadItems();
        }
    }

    /**
     * Returns true if the view is in marks enabled
     *
     * @return true if the view is in marks enabled mode
     */
    public boolean isMarksEnabled() {
        return marksEnabled;
    }

    /**
     * Returns true if the view is in multi-select mode
     *
     * @return true if the view is in multi-select mode
     */
    public boolean isMultiSelectMode() {
        return multiSelectMode;
    }

    /**
     * Checks if a search filter is applied or not. The return value depends also
     * on whether this grid is active or not.
     *
     * @return true if a search filter is applied to the grid and the thumbnail
     * grid is active, false otherwise.
     */
    public boolean isSearchFilterApplied() {
        // Always false while the grid is inactive, whatever the filter holds.
        if (!isActive()) {
            return false;
        }
        return !StringUtils.isEmpty(searchFilter);
    }

    /**
     * Repeating the current token does nothing, which avoids a needless reload. An empty token is
     * stored as "" rather than null, and the other checks treat it as no filter.
     */
    @Override
    public void onSearchQuery(final String token) {
        if (StringUtils.areEqual(searchFilter, token)) {
            return;
        }

        Log.info(logTag, ()-> searchFilterMessage(token));

        this.searchFilter = token;

        reloadItems();
    }

    /**
     * The mode change is posted to the grid view, so isMultiSelectMode still returns the old value
     * until the posted task runs.
     */
    public void setMultiSelectEnabled(final boolean enabled) {

        final ThumbnailsGridViewController controller = this;

        gridView.post(() -> controller.applyMultiSelect(enabled));
    }

    /**
     * Clears the current selection
     */
    public void deselectAll() {
        selectedItemIds.clear();
        updateSelectionUi();
        notifyDataChanged();
    }

    /**
     * Checks if a search filter is set
     *
     * @return true if the search filter is not empty, false otherwise
     */
    public boolean hasSearchFilter() {
        return StringUtils.isNotEmpty(getSearchFilter());
    }

    /**
     * Returns the items count in the current selection
     *
     * @return the items count in the current selection
     */
    public int getSelectedCount() {
        return selectedItemIds.size();
    }

    protected int getMaxItemsCount() {
        return customization.getMaxSelectableItemsCount();
    }

    /**
     * Views are recycled, so the selection mark and both listeners are reset on every bind to
     * match the current record.
     */
    @Override
    public io.reactivex.disposables.Disposable bindThumbnail(final ThumbnailView convertView,
                                final StorageRecord storageRecord,
                                final ThumbnailView.ThumbnailHandle thumbnailHandle) {
        convertView.setMarksEnabled(isMarksEnabled());
        convertView.setLegacyThumbnail(storageRecord, getPlugin());
        convertView.setItemSelected(isViewSelected(convertView));

        final ThumbnailsGridViewController controller = this;

        convertView.setOnClickListener(() -> controller.handleClick(convertView));
        convertView.setOnLongClickListener(() -> controller.handleLongClick(convertView));

        return null;
    }

    /**
     * This method is called by the ImageView when the user clicks on it
     *
     * @param view the image view clicked
     */
    public void onThumbnailClicked(final ThumbnailView view) {

        Log.info(logTag, () -> thumbnailClickedMessage(view));

        if (isMultiSelectMode()) {
            if (view.isItemSelected()) {
                deselectItem(view);
                if (getSelectedCount() == 0) {
                    // Disable multi select if necessary
                    if (isActive()) {
                        setMultiSelectEnabled(false);
                    }
                    updateActionBar();
                }
            } else {
                selectItem(view);
            }
            return;
        }

        if (isSingleSelectMode()) {
            if (!isMultiSelectMode()) {
                setMultiSelectEnabled(true);
            }
            selectItem(view);
            return;
        }

        openItem(view.getItemId());
    }

    /**
     * A long click enters multi-select mode and selects the item, but never deselects it. Long
     * clicks are ignored in single-select mode.
     */
    public void onThumbnailLongClicked(final ThumbnailView view) {

        Log.info(logTag, ()-> longClickMessage());

        if (isSingleSelectMode()) {
            // We don't interpret long clicks in single select mode
            return;
        }

        if (!isMultiSelectMode()) {
            setMultiSelectEnabled(true);
        }

        if (!view.isItemSelected()) {
            selectItem(view);
        }
    }

    /**
     * Clear the the set of selected items
     */
    protected void clearSelectedItems() {
        selectedItemIds.clear();
        notifyDataChanged();
    }

    /**
     * In single-select mode the previous selection is cleared first, so at most one id is held.
     */
    protected void addSelectedItem(final Long cursorId) {
        if (singleSelectMode) {
            clearSelectedItems();
        }
        selectedItemIds.add(cursorId);
        updateSelectionUi();
    }

    private static String searchFilterMessage(final String token) {
        return "setting search filter to " + token;
    }

    private static String thumbnailClickedMessage(final ThumbnailView view) {
        return "onThumbnailClicked - id: " + view.getItemId();
    }

    private static String backPressedMessage() {
        return "Back Pressed";
    }

    private static String longClickMessage() {
        return "onThumbnailLongClicked";
    }

    public void updateSelectionUi() {
        updateActionBar();
        refreshSelectionState();
    }

    private static String exitModeMessage() {
        return "exitMultiSelectMode";
    }

    public enum ItemSelectability {
        SELECTABLE,
        NOT_SELECTABLE_DUE_TO_MAX_SIZE,
        NOT_SELECTABLE_DUE_TO_MAX_ITEMS_COUNT;
    }
}
