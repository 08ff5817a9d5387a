/*
 * Connects a media thumbnail screen to Android: it builds filtered cursors over the account's
 * media, drives the contextual action mode for multi-select, and carries out the menu actions on
 * the current selection. The constructor picks montage and collage result handlers by host type
 * and subscribes to three feature streams whose values land in fields on the main thread.
 * refreshSelectionState reads those fields, the selection and the active filters to decide which
 * action-mode entries are visible. ActionModeCallback stores the menu and mode on the controller,
 * runs a connectivity gate on each click, and then dispatches to the action. Subclasses that
 * implement TransferJobControl take a separate path throughout, using the selective upload
 * screen's own action mode.
 */
package com.gallavio.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.mediametadata.MediaMetadataUtils;
import app.analytics.AnalyticsHolder;
import app.family.AdapterItemSource;
import app.montage.CollageController;
import app.montage.MontagePlayer;
import app.platform.ServiceLocator;
import app.screen.ScreenNavigator;
import app.screen.ScreenView;
import app.wiring.AppFactory;
import app.media.plugin.MediaTypePluginRegistry;
import app.mediasource.FolderMediaQuery;
import app.mediasource.MediaSourceQuery;
import storage.SqlCursor;
import analytics.monitor.AnalyticsExtras;
import viewfilter.AndroidViewFilterFactory;
import premium.PremiumTitleFormatter;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.android.activities.ScreenBasicFragmentActivity;
import com.gallavio.android.activities.AbstractFullSourceView;
import com.gallavio.android.fragments.AndroidEditPictureAccountScreen;
import com.gallavio.android.ShareMenuBuilder;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemIdArrayQueryResultProvider;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.ListRequestBuilder;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.ActivityResultListener;
import com.gallavio.client.controller.BlogPostShareHandler;
import com.gallavio.client.controller.DeleteController;
import com.gallavio.client.controller.LabelCallback;
import com.gallavio.client.controller.PreviewHandler;
import com.gallavio.client.controller.TransferJobControl;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.IdList;
import com.gallavio.client.source.filters.ViewFilterFactory;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.dal.PremiumFeatureHookStatus;
import com.gallavio.folders.ui.model.AddToFolderHandler;
import com.gallavio.folders.ui.model.LegacyAddToFolderHandler;
import com.gallavio.media.model.MetadataType;
import com.gallavio.util.RxUtils;
import com.gallavio.util.LogUtils;
import com.gallavio.zefiro.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import schedulers.MainThreadScheduler;

import com.gallavio.client.ui.ThumbnailsGridView;
import ui.ThumbnailsScreen;

import eventbus.GlobalEventBus;

import common.Optional;

import schedulers.AppSchedulers;

/**
 * The controller to be used by fullview controller implementations
 *
 *
 */
public abstract class AndroidFullSourceViewController extends FullSourceViewController {

    /**
     * Set only when the view is a Fragment. The same object receives forwarded activity results
     * and plays montages of the selection, so with a non-Fragment host both of those do nothing.
     */
    private final Optional<LabelCallback> activityResultHandler;
    /**
     * Set under the same Fragment condition as activityResultHandler. It receives forwarded
     * activity results and builds collages from the selection.
     */
    private final Optional<ActivityResultListener> activityResultListener;

    /**
     * Written by the blog availability check. It stays false when the server lacks the BLOGPOST
     * capability, or when the check emits anything other than TRUE. It gates the post-to-blog
     * entry in the share submenu.
     */
    private boolean blogPostEnabled = false;
    /**
     * Both statuses start as FeatureNotSupported, so refreshSelectionState hides the montage and
     * collage entries and their premium hooks until a stream reports another status.
     */
    private PremiumFeatureHookStatus montagePremiumStatus = PremiumFeatureHookStatus.FeatureNotSupported;
    private PremiumFeatureHookStatus collagePremiumStatus = PremiumFeatureHookStatus.FeatureNotSupported;

    /**
     * Menu of the current action mode, stored by onCreateActionMode. It stays null for hosts that
     * never start an action mode, which is why refreshSelectionState checks it before each use.
     */
    protected Menu actionMenu;

    /**
     * The host type is fixed here: only a Fragment view gets montage and collage handlers. The
     * three subscriptions update the feature fields asynchronously, and each result is delivered
     * on the main thread.
     */
    public AndroidFullSourceViewController(ThumbnailsScreen view, Controller controller) {
        super(view, controller);

        if (view instanceof Fragment) {
            activityResultHandler = Optional.of(MontagePlayer.forFragment((Fragment) view));
            activityResultListener = Optional.of(CollageController.create((Fragment) view));
        } else {
            activityResultHandler = Optional.empty();
            activityResultListener = Optional.empty();
        }

        // Availability is asked for only when the server advertises blog posts. Errors are logged
        // by RxUtils.ERROR_LOGGER and leave the flag false.
        if (AppFactory.createServerCapabilities().checkFeature(ServerCaps.Feature.BLOGPOST)) {
            AppFactory.createBlogSapiSource().checkBlogAvailable()
                    .observeOn(MainThreadScheduler.get())
                    .subscribe(b -> setBlogPostEnabled(b), RxUtils.ERROR_LOGGER);
        }

        // startWith gives the stream a known first value and distinctUntilChanged drops repeats,
        // so the setter runs only when the status changes. The work is subscribed on the
        // background scheduler and observed on the main thread. An error is logged and the last
        // status is kept.
        AppFactory.createUserFeatureCache().getMontagesStatus()
            .startWith(PremiumFeatureHookStatus.FeatureNotSupported)
            .distinctUntilChanged()
            .observeOn(MainThreadScheduler.get())
            .subscribeOn(AppSchedulers.background())
            .subscribe(status -> setMontagePremiumStatus(status), RxUtils.ERROR_LOGGER);
        // Collage status follows the same pipeline as the montage status, but comes from the
        // subscription bridge instead of the user feature cache.
        AppFactory.createSubscriptionBridge().getCollageFeatureHookStatus()
            .startWith(PremiumFeatureHookStatus.FeatureNotSupported)
            .distinctUntilChanged()
            .observeOn(MainThreadScheduler.get())
            .subscribeOn(AppSchedulers.background())
            .subscribe(status -> setCollagePremiumStatus(status), RxUtils.ERROR_LOGGER);

    }

    /**
     * The filter factory gets this controller, its media plugin, and the global controller
     * together with that controller's customization.
     */
    @Override
    protected ViewFilterFactory createFilterFactory() {
        return new AndroidViewFilterFactory(
                this,
                getPlugin(),
                Controller.getInstance().getCustomization(),
                Controller.getInstance());
    }

    /**
     * Passes the result triple through unchanged. It is kept as a static helper so the lambda in
     * onActivityResult stays a single call.
     */
    private static void dispatchActivityResult(final int requestCode, final int resultCode, Intent data, LabelCallback callback) {
        callback.onActivityResult(requestCode, resultCode, data);
    }
    private static void dispatchActivityResultToListener(final int requestCode, final int resultCode, Intent data, ActivityResultListener listener) {
        listener.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each result goes first to the montage callback and then to the collage listener, and only to
     * those that are present. A non-Fragment host drops every result.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        activityResultHandler.ifPresent(callback -> dispatchActivityResult(requestCode, resultCode, data, callback));
        activityResultListener.ifPresent(listener -> dispatchActivityResultToListener(requestCode, resultCode, data, listener));
    }


    /**
     * Returns an id list backed by the adapter of the view.
     * @return the list of thumbnails in the view
     */
    @Override
    protected IdList getThumbnailsSource() {
        // Assumes the view is an AbstractFullSourceView. The returned id list reads the adapter
        // that is live in the view, so it follows later adapter changes rather than a snapshot.
        RecyclerView.Adapter adapter = ((AbstractFullSourceView) view).getItemsAdapter();
        return new AdapterItemSource(adapter);
    }

    /**
     * The provider sorts by frequency exactly when a special label is active. It also receives the
     * account id and the view's current ordering.
     */
    @Override
    protected ListRequestBuilder createDataProvider() {
        boolean isSortByFrequency = hasSpecialLabel();
        return new AndroidFullSourceQueryResultProvider(
                account.getId(),
                isSortByFrequency,
                getViewOrder());
    }

    /**
     * Trace text listing the label, folder and search filters and the uploaded-only flag. A
     * missing filter prints as " null ". It is handed to LogUtils.trace as a method reference, not
     * as a ready string.
     */
    private String describeFilters() {
        return "Computing metadata with label filter "
                + (getLabelFilter() == null ? " null " : getLabelFilter().getName())
                + ", folder filter "
                + (getFolderFilter() == null ? " null " : getFolderFilter().getName())
                + ", search filter "
                + (getSearchFilter() != null ? getSearchFilter() : " null ")
                + ", uploaded only "
                + hasAlreadyUploadedFilter();
    }

    /**
     * Message supplier for the IOException branch of queryCursor.
     */
    private static String dataSetErrorMessage() {
        return "Failed to compute current dataSet";
    }

    /**
     * Queries the cursor
     */
    @Override
    protected Cursor queryCursor() {

        String[] projection = account.getSyncModes();
        Map fieldMapping = account.getExtras();

        // The query object is created per call and owned by this method. The finally block closes
        // it on every exit, including the null return and the IOException path.
        MediaSourceQuery cursorFactory = createAdapter();
        SqlCursor mod;

        try {
            LogUtils.trace("AndroidFullSourceViewController", this::describeFilters);

            // The search text is passed in the sort-by slot. The direction becomes the search
            // scope only for AbstractFullSourceView hosts with non-empty search text. For example,
            // "beach" on a full-source view passes the scope, while null or "" passes "NONE".
            String sortBy = getSearchFilter();
            String sortDirection = view instanceof AbstractFullSourceView && sortBy != null && !sortBy.isEmpty()
                    ? getSearchScope() : "NONE";
            // With no extension filter, null is passed and no extension restriction comes from
            // this argument.
            String extensions = getExtensionFilter() != null ? getExtensionFilter().getExtensionsString() : null;

            // All active filters are passed in one call. The cast assumes queryFiltered returns a
            // SqlCursor for this adapter.
            mod = (SqlCursor) cursorFactory.queryFiltered(
                    projection, fieldMapping, null, getLabelFilter(), getFolderFilter(), getService(),
                    sortBy, sortDirection, getMediaTypeFilter(), hasFavoriteFilter(), extensions,
                    hasSharedFilter(), getArtistFilter(), hasLocalOnlyFilter(), getDateRangeFilter(),
                    hasAlreadyUploadedFilter()
            );

            // A null result from the query becomes a null cursor, the same outcome as an
            // IOException, so callers must accept null.
            if (mod == null) return null;

            Cursor cursor = mod.getCursor();
            return cursor;

        } catch (IOException e) {
            // The failure is logged with its exception and turns into a null cursor rather than
            // being thrown.
            LogUtils.error("AndroidFullSourceViewController", AndroidFullSourceViewController::dataSetErrorMessage, e);
            return null;
        } finally {
            // A close failure is swallowed because an exception thrown from finally would replace
            // the cursor being returned, or the null from the IOException branch.
            try {
                cursorFactory.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Message supplier for the IOException branch of createCursor; its text matches
     * dataSetErrorMessage.
     */
    private static String dataSetErrorMessageForCursor() {
        return "Failed to compute current dataSet";
    }

    /**
     * Queries the cursor of the folder filter
     */
    @Override
    public Cursor createCursor() {
        // The folders plugin supplies a fresh query object, which this method closes in its
        // finally block.
        FolderMediaQuery cursorFactory = getFoldersPlugin().newSourceAdapter();
        SqlCursor mod;

        try {
            // Only the folder filter and the search text are applied here. The label, media-type
            // and other filters that queryCursor passes play no part.
            mod = (SqlCursor) cursorFactory.queryFolder(
                    getFolderFilter(), getSearchFilter()
            );

            // Returns the cursor held by the query result.
            return mod.getCursor();

        } catch (IOException e) {
            // The failure is logged and becomes a null cursor, as in queryCursor.
            LogUtils.error("AndroidFullSourceViewController", AndroidFullSourceViewController::dataSetErrorMessageForCursor, e);
            return null;
        } finally {
            // The folder query is closed on every path, and close errors are swallowed for the
            // same reason.
            try {
                cursorFactory.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Callback for the support action mode started by startMultiSelectMode. It gives the
     * controller the mode and its menu so that refreshSelectionState and the title updates can
     * reach them, and it clears both again when the mode ends.
     */
    protected class ActionModeCallback extends ActionModeBusCallback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The menu and mode are stored before inflation. refreshSelectionState finds nothing
            // while actionMenu is null, and it is called only after both menus are inflated.
            setActionMenu(menu);
            setSelectionMode(mode);

            MenuInflater inflater = mode.getMenuInflater();
            // The edit-picture screen gets its own menu inflated first. The common multi-select
            // entries are then added to the same menu.
            boolean isEditPictureAccountScreen = (view.getResult() instanceof AndroidEditPictureAccountScreen);
            if (isEditPictureAccountScreen) {
                inflater.inflate(R.menu.menu_actionmode_edit_picture_account, menu);
            }
            inflater.inflate(R.menu.menu_multiselect_fullsource, menu);
            // Shown as the current selection asks (Select starts the mode with none picked).
            refreshSelectionState();

            // On the edit-picture screen the title depends on whether any item is selected; other
            // hosts use the base class title.
            mode.setTitle(getSelectionTitle());

            // The MULTISELECT event is tracked only for full-source views that are not the
            // edit-picture screen.
            if ((view instanceof AbstractFullSourceView) && !isEditPictureAccountScreen) {
                view.trackEvent(Event.MULTISELECT);
            }

            // The base callback runs after the local setup. Returning true lets the action mode be
            // created.
            super.onCreateActionMode(mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Selection mode is cleared and multi-select turned off before the base class tears down
            // its own state.
            setSelectionMode(null);
            setMultiSelectEnabled(false);

            // The base teardown runs last, after the local selection state has been cleared.
            super.onDestroyActionMode(mode);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The view hears about every clicked item before any check runs, including items the
            // offline gate below then refuses.
            view.onMenuItemSelected(item.getItemId());

            // This first switch is only a connectivity gate. Play and select all/none always pass.
            // Delete is blocked offline only if some selected item is pending and not local. Every
            // other item is blocked whenever offline, with a toast, and returns true so the click
            // counts as handled.
            switch (item.getItemId()) {
                case R.id.menuid_multiselect_play:
                case R.id.menuid_multiselect_selectall:
                case R.id.menuid_multiselect_selectnone:
                    break;
                case R.id.menuid_multiselect_delete:
                    if (!ServiceLocator.getFeatureFlags().isConnected()) {
                        // items stored only remotely cannot be deleted while offline
                        for (Long itemId : getSelectedItemIds()) {
                            // Each selected id is looked up in the active table. The first pending
                            // item that is not local shows the toast and stops the handling.
                            if (MediaMetadataUtils.isPendingNotLocal(MediaMetadataUtils.getItemByKey(itemId, getActiveTable()))) {
                                ScreenView activity = (ScreenView) view.getResult();
                                messageDisplay.showToast(activity, strings.getString("no_connection_toast"));
                                return true;
                            }
                        }
                    }
                    break;
                default:
                    if (!ServiceLocator.getFeatureFlags().isConnected()) {
                        ScreenView activity = (ScreenView) view.getResult();
                        messageDisplay.showToast(activity, strings.getString("no_connection_toast"));
                        return true;
                    }
                    break;
            }

            // This second switch performs the action. Most cases finish the mode afterwards.
            // Select all/none, the share submenu and add-to-label keep it open, and confirming a
            // picture finishes the whole activity instead.
            switch (item.getItemId()) {
                case R.id.menuid_multiselect_play: {
                    // The selection is copied so the preview works on a fixed list.
                    // refreshSelectionState shows play only when at least one item is selected, so
                    // get(0) has an element to start from.
                    Vector<Long> itemIds = new Vector<Long>(selectedItemIds);

                    ListRequestBuilder dataProvider = new ItemIdArrayQueryResultProvider(
                            itemIds);
                    dataProvider.setCurrentItemId(itemIds.get(0));

                    PreviewHandler previewHandler = new PreviewHandler(account, controller);
                    previewHandler.showPreview(dataProvider, -1, null);

                    mode.finish();
                    return true;
                }
                case R.id.menuid_multiselect_delete: {
                    // The mode is not finished here. After a confirmed deletion,
                    // notifyConfigurationChanged ends it, and a refused deletion leaves it open.
                    return deleteSelectedItems();
                }
                case R.id.menuid_multiselect_playmontage_premium_hook: {
                    // The premium hook logs its own event and opens the promoted-plan screen
                    // instead of playing a montage.
                    AnalyticsHolder.monitor.logEvent(Event.MOVIE_HOOK_FROM_MENU_ITEM);
                    showPromotedPlanScreen();
                    mode.finish();
                    return true;
                }
                case R.id.menuid_multiselect_playmontage: {
                    // The mode ends only when the montage actually started. Returning false keeps
                    // the mode open, for example for a non-Fragment host with no montage handler.
                    if (playMontageSelection()) {
                        mode.finish();
                        return true;
                    } else {
                        return false;
                    }
                }
                case R.id.menuid_multiselect_viewcollage_premium_hook: {
                    // The collage hook logs its own event and opens the same promoted-plan screen.
                    AnalyticsHolder.monitor.logEvent(Event.COLLAGE_HOOK);
                    showPromotedPlanScreen();
                    mode.finish();
                    return true;
                }
                case R.id.menuid_multiselect_viewcollage: {
                    // As with montage, a collage that cannot be created leaves the mode open and
                    // returns false.
                    if (viewCollageSelection()) {
                        mode.finish();
                        return true;
                    } else {
                        return false;
                    }
                }
                case R.id.menuid_get_link: {
                    // Get-link uses the legacy share dialog and then closes the mode.
                    showShareDialogLegacy();
                    mode.finish();
                    return true;
                }
                // Unlike most actions, adding to a label returns without calling mode.finish().
                case R.id.menuid_multiselect_addtolabel: {
                    deleteSelected();
                    return true;
                }
                case R.id.menuid_multiselect_addtofolders:
                    // A copy of the current selection is handed to the folder flow before the mode
                    // finishes.
                    executeAddToFolders(new ArrayList<>(getSelectedItemIds()));
                    mode.finish();
                    return true;
                case R.id.menuid_multiselect_removefromlabel:
                    deleteLabelItems();
                    mode.finish();
                    return true;
                case R.id.menuid_post_to_blog:
                    shareToBlog();
                    mode.finish();
                    return true;
                case R.id.menuid_post_to_family:
                    // One analytics event is logged per distinct selected media type before the
                    // remaining steps and the finish.
                    postItemsToFamilyHub();
                    deleteItems();
                    mode.finish();
                    return true;
                case R.id.menuid_multiselect_fullsource_download:
                    // Analytics are recorded first. With no selection that loop does nothing, and
                    // the toast is shown while the mode stays open.
                    saveItemsToDevice();
                    if (getSelectedCount() > 0) {
                        // A snapshot of the selection is passed to shareSelected before the mode
                        // is finished.
                        Vector<Long> selectedIds = new Vector<Long>(getSelectedItemIds());
                        shareSelected(selectedIds);
                        mode.finish();
                    } else {
                        messageDisplay.postToast(strings.getString("option_download_selected_with_no_item"));
                    }
                    return true;
                case R.id.menuid_multiselect_selectall:
                    // The mode stays open so the user can keep acting on the new selection.
                    selectAll();
                    return true;
                case R.id.menuid_multiselect_selectnone:
                    // The selection is cleared first so that the UI update sees the empty state.
                    clearSelectedItems();
                    updateSelectionUi();
                    return true;
                case R.id.menuid_share_via:
                    showShareDialog();
                    mode.finish();
                    return true;
                case R.id.menuid_selectpicture_confirm: {
                    // Only the edit-picture screen inflates this item, so the cast matches its
                    // host. The extra holds the thumbnail path of the single selected item, or
                    // null when not exactly one is selected. The activity then returns result code
                    // 11 and closes.
                    Activity activity = ((AndroidEditPictureAccountScreen) view.getResult());
                    Intent data = new Intent();
                    String selectedPicture = getSelectedThumbnailPath();
                    data.putExtra("picture_selected_ok", selectedPicture);
                    activity.setResult(11, data);
                    activity.finish();
                    return true;
                }
                case R.id.menuid_share: {
                    // The share submenu is rebuilt on every click, being cleared first. This makes
                    // the blog and family entries match the current selection, followed by the
                    // platform share targets.
                    MenuItem shareItem = actionMenu.findItem(R.id.menuid_share);
                    shareItem.getSubMenu().clear  ();
                    addPostToBlogMenuItem(shareItem.getSubMenu());
                    addPostToFamilyMenuItem(shareItem.getSubMenu());
                    ShareMenuBuilder.addShareItems(shareItem, ((AbstractFullSourceView) view).getActivity());
                    return true;
                }
                default:
                    // An id not handled above ends the mode and reports the click as not handled.
                    mode.finish();
                    return false;
            }
        }

        /**
         * Refuses the deletion, with a toast and a false return, when the player's status is 1 or
         * 2 and its current item is among the selection. Otherwise DeleteController prompts the
         * user, with notifyConfigurationChanged as the completion callback. An empty selection
         * prompts nothing but still returns true.
         */
        private boolean deleteSelectedItems() {

            if (view instanceof AbstractFullSourceView) {
                view.trackEvent(Event.DELETE);
            }

            ItemPlayer editor = account.getItemPlayer();
            int editorState = editor.getStatus();
            if (editorState == 2
                    || editorState == 1) {

                Long trackBeingEdited = editor.getPlaybackState().getItemId();
                if (selectedItemIds.contains(trackBeingEdited)) {
                    ScreenView activity = (ScreenView) view.getResult();
                    messageDisplay.showToast(activity,
                            strings.getString("open_item_cannot_delete_track_being_played"));
                    return false;
                }
            }

            // Delete tracks
            if (!selectedItemIds.isEmpty()) {
                // The prompt receives a copy, so later selection changes do not alter which items
                // are deleted.
                Vector<Long> itemIds = new Vector<Long>(selectedItemIds);

                DeleteController dc = new DeleteController(
                        itemIds,
                        account,
                        (ScreenView) view.getResult(),
                        controller);
                dc.promptDeletion(this::notifyConfigurationChanged);
            }
            return true;
        }

        /**
         * Returns a path only when exactly one item is selected and its record exists, read from
         * the "thumbnail_path" column; otherwise it returns null.
         */
        private String getSelectedThumbnailPath() {
            if (selectedItemIds.size() == 1) {
                StorageRecord mediaSelected = MediaMetadataUtils.getItemByKey(selectedItemIds.firstElement(), getActiveTable());
                if (mediaSelected != null) {
                    return mediaSelected.getString(mediaSelected.getColumnIndex("thumbnail_path"));
                }
            }
            return null;
        }

        /**
         * Does nothing when no action mode is active, for example when it has already been
         * finished.
         */
        private void finishActionMode() {
            if (selectionMode != null) {
                selectionMode.finish();
            }
        }

        /**
         * Runs after a deletion. Finishing the mode is posted to the view's queue rather than done
         * inline. A ConfigurationChangeMessage of type 4, carrying the account, is then broadcast
         * on the global event bus.
         */
        private void notifyConfigurationChanged() {
            // end the action mode through the view
            view.post(this::finishActionMode);

            // notify performed action
            Configuration.ConfigurationChangeMessage msg = new Configuration.ConfigurationChangeMessage();
            msg.setMessageType(4);
            msg.setPayload(account);
            GlobalEventBus.post(msg);
        }
    }

    /**
     * Download entry title, filled with the account name through getMessageWithFallback.
     */
    protected String getSaveTitle() {
        return strings.getMessageWithFallback("multiselect_btnSave", account.getName());
    }

    /**
     * Add-to-label entry title, filled with the account name.
     */
    protected String getAddToLabelTitle() {
        return strings.getMessageWithFallback("multiselect_btnAddToLabel",
                account.getName());
    }

    /**
     * Needs a label filter. refreshSelectionState calls this only when the filter is present and
     * supports DELETE_LABEL. The label's origin and the account name fill the message.
     */
    protected String getRemoveFromLabelTitle() {
        final String serviceName = account.getName();
        final String label = getLabelFilter().getOrigin();
        return strings.getMessageWithFallback("multiselect_btnRemoveFromLabel",
                serviceName, label);
    }

    protected String getFamilyPostTitle() {
        return strings.getString("family_btnPostToFamilyHub");
    }

    protected String getBlogPostTitle() {
        return strings.getString("blogpost_post_to_blog");
    }

    /**
     * The base class updates its state first, then the Android selection UI is started.
     */
    @Override
    protected void onMultiSelectEntered() {
        super.onMultiSelectEntered();
        startMultiSelectMode();
    }

    /**
     * Regular controllers start a support action mode with a new callback, but only when the host
     * is a ScreenBasicFragmentActivity; any other host gets none. TransferJobControl subclasses
     * instead enable the selective upload screen's own action mode.
     */
    protected void startMultiSelectMode() {

        if (! (this instanceof TransferJobControl)) {
            if (view.getResult() instanceof ScreenBasicFragmentActivity) {
                ((ScreenBasicFragmentActivity) view.getResult()).startSupportActionMode(new ActionModeCallback());
            }
        } else {
            // selection on the selective upload screen
            LogUtils.trace("AndroidFullSourceViewController", AndroidFullSourceViewController::multiSelectModeMessage);
            ((AndroidSelectiveUploadScreen) view.getResult()).setActionModeEnabled(true);
        }

    }

    private static String multiSelectModeMessage() {
        return "entering multi select mode";
    }

    /**
     * Regular controllers run the base exit and cancel any pending selection task.
     * TransferJobControl subclasses only switch off the upload screen's action mode and skip the
     * base exit. Both paths then call the onMultiSelectStarted hook.
     */
    @Override
    protected void exitMultiSelectMode() {
        if (! (this instanceof TransferJobControl)) {
            super.exitMultiSelectMode();
            if (getSelectionTask() != null) {
                getSelectionTask().cancel();
            }
        } else {
            ((AndroidSelectiveUploadScreen) view.getResult()).setActionModeEnabled(false);
        }

        onMultiSelectStarted();
    }

    /**
     * Hook for subclasses, called at the end of exitMultiSelectMode; it is empty here.
     */
    protected void onMultiSelectStarted() {
    }

    /**
     * The options menu is invalidated only when refreshSelectionState reports a change. That
     * happens only in its action-menu branch for regular multi-select.
     */
    public boolean updateSelection() {
        boolean changed = refreshSelectionState();
        if (changed) {
            ((AbstractFullSourceView) view).getActivity().supportInvalidateOptionsMenu();
        }
        return changed;
    }

    /**
     * Used as an Rx consumer, hence the throws clause. A null or false emission disables blog
     * posting.
     */
    private void setBlogPostEnabled(Boolean aBoolean) throws Exception {
        blogPostEnabled = Boolean.TRUE.equals(aBoolean);
    }

    /**
     * Rx consumer that stores the latest montage status read by refreshSelectionState.
     */
    private void setMontagePremiumStatus(PremiumFeatureHookStatus status) throws Exception {
        montagePremiumStatus = status;
    }

    /**
     * Rx consumer that stores the latest collage status.
     */
    private void setCollagePremiumStatus(PremiumFeatureHookStatus status) throws Exception {
        collagePremiumStatus = status;
    }

    /**
     * There are three outcomes. Single-select hides select all/none and returns false. Regular
     * multi-select with an action menu sets the visibility of every entry and returns true. Any
     * other case returns false, first asking the selective upload screen to refresh its own menu
     * when multi-select is on.
     */
    @Override
    protected boolean refreshSelectionState() {

        if (isSingleSelectMode()) {
            // Hosts without an action mode (the content picker) have no action menu.
            MenuItem item = actionMenu != null ? actionMenu.findItem(R.id.menuid_multiselect_selectall) : null;
            if (item != null) {
                item.setVisible(false);
            }
            item = actionMenu != null ? actionMenu.findItem(R.id.menuid_multiselect_selectnone) : null;
            if (item != null) {
                item.setVisible(false);
            }
            return false;

        } else if (actionMenu != null && isMultiSelectMode() && ! (this instanceof TransferJobControl)) {
            // Download, delete, play and add-to-label are shown only when at least one item is
            // selected.
            boolean itemSelected = selectedItemIds.size() > 0;
            boolean allSelected = isAllSelected();

            MenuItem item = actionMenu.findItem(R.id.menuid_multiselect_fullsource_download);
            if (item != null) {
                item.setTitle(getSaveTitle());
                item.setVisible(itemSelected);
            }

            item = actionMenu.findItem(R.id.menuid_multiselect_delete);
            if (item != null) {
                item.setVisible(itemSelected);
            }

            item = actionMenu.findItem(R.id.menuid_multiselect_play);
            if (item != null) {
                item.setVisible(itemSelected);
            }

            item = actionMenu.findItem(R.id.menuid_multiselect_addtolabel);
            if (item != null) {
                item.setTitle(getAddToLabelTitle());
                item.setVisible(itemSelected);
            }

            item = actionMenu.findItem(R.id.menuid_multiselect_removefromlabel) ;
            if (item != null) {
                // Removal needs a selection and a label filter that supports DELETE_LABEL. When
                // hidden, the entry also gets an empty title.
                boolean hasRemoveFromLabelFilter = itemSelected && getLabelFilter() != null
                        && getLabelFilter().isSupported(Label.Capability.DELETE_LABEL);
                item.setTitle(hasRemoveFromLabelFilter ? getRemoveFromLabelTitle() : "");
                item.setVisible(hasRemoveFromLabelFilter);
            }

            MenuItem montageItem = actionMenu.findItem(R.id.menuid_multiselect_playmontage);
            MenuItem montageHookItem = actionMenu.findItem(R.id.menuid_multiselect_playmontage_premium_hook);

            // Disabled and FeatureNotSupported hide both entries. FeatureActive shows only the
            // real entry, subject to canPlayMontage. FeatureActivatableByPromotedPlan shows only
            // the hook, with a premium-formatted title. So at most one of the two is ever visible;
            // for example, a promoted-plan status with an eligible selection shows only the hook.
            switch (montagePremiumStatus) {
                case Disabled:
                case FeatureNotSupported:
                    if (montageItem != null) {
                        montageItem.setVisible(false);
                    }
                    if (montageHookItem != null) {
                        montageHookItem.setVisible(false);
                    }
                    break;
                case FeatureActive:
                    if (montageHookItem != null) {
                        montageHookItem.setVisible(false);
                    }
                    if (montageItem != null) {
                        montageItem.setVisible(canPlayMontage(itemSelected));
                    }
                    break;
                case FeatureActivatableByPromotedPlan:
                    if (montageItem != null) {
                        montageItem.setVisible(false);
                    }
                    if (montageHookItem != null) {
                        montageHookItem.setVisible(canPlayMontage(itemSelected));
                        montageHookItem.setTitle(PremiumTitleFormatter.format(strings.getString("menu_item_play_montage"), ((AbstractFullSourceView) view).getContext()));
                    }
                    break;
            }

            MenuItem collageItem = actionMenu.findItem(R.id.menuid_multiselect_viewcollage);
            MenuItem collageHookItem = actionMenu.findItem(R.id.menuid_multiselect_viewcollage_premium_hook);

            // The collage entries follow the same three-way rule as montage, using canShowCollage.
            switch (collagePremiumStatus) {
                case Disabled:
                case FeatureNotSupported:
                    if (collageItem != null) {
                        collageItem.setVisible(false);
                    }
                    if (collageHookItem != null) {
                        collageHookItem.setVisible(false);
                    }
                    break;
                case FeatureActive:
                    if (collageHookItem != null) {
                        collageHookItem.setVisible(false);
                    }
                    if (collageItem != null) {
                        collageItem.setVisible(canShowCollage(itemSelected));
                    }
                    break;
                case FeatureActivatableByPromotedPlan:
                    if (collageItem != null) {
                        collageItem.setVisible(false);
                    }
                    if (collageHookItem != null) {
                        collageHookItem.setVisible(canShowCollage(itemSelected));
                        collageHookItem.setTitle(PremiumTitleFormatter.format(strings.getString("menu_item_play_collage"), ((AbstractFullSourceView) view).getContext()));
                    }
                    break;
            }

            item = actionMenu.findItem(R.id.menuid_multiselect_addtofolders);
            if (item != null) {
                boolean canAddToFolders = !isAddToFoldersRestricted();
                // Add-to-folders needs the server's FOLDERS capability, a selection, and no folder
                // restriction.
                boolean visible = AppFactory.createServerCapabilities().checkFeature(ServerCaps.Feature.FOLDERS) && itemSelected && canAddToFolders;
                item.setVisible(visible);
            }

            MenuItem selectAllItem = actionMenu.findItem(R.id.menuid_multiselect_selectall);
            MenuItem selectNoneItem = actionMenu.findItem(R.id.menuid_multiselect_selectnone);

            // Exactly one of the two selection entries is shown when both exist: select none when
            // everything is selected, otherwise select all.
            if (selectAllItem != null && selectNoneItem != null) {
                if (allSelected) {
                    selectAllItem.setVisible(false);
                    selectNoneItem.setVisible(true);
                } else {
                    selectAllItem.setVisible(true);
                    selectNoneItem.setVisible(false);
                }
            }
            return true;
        } else {
            if (isMultiSelectMode()) {
                // Note the check is on view while the cast is on view.getResult().
                if (view instanceof AndroidSelectiveUploadScreen) {
                    ((AndroidSelectiveUploadScreen) view.getResult()).updateSelectionMenu();
                }
            }
            return false;
        }
    }

    /**
     * A collage needs a selection and an account id of 2048, the same id canPlayMontage requires.
     */
    private boolean canShowCollage(boolean itemSelected) {
        return itemSelected && account.getId() == 2048;
    }

    /**
     * Posting to the family hub needs an enabled local source and an existing family.
     */
    private boolean canPostToFamilyHub() {
        return (controller.getConnector().getLocalSource().isEnabled() && FamilyHelper.getInstance().hasFamily());
    }

    /**
     * A montage needs a selection, platform support in MontagePlayer, account id 2048, and no
     * highlight or default-origin label filter. No label filter at all counts as not a highlight
     * folder.
     */
    private boolean canPlayMontage(boolean itemSelected) {
        // Highlight folder menu should not display the montage option
        boolean isFromHighlightFolder = getLabelFilter() != null &&
                (getLabelFilter().isHighlight() || getLabelFilter().isDefaultOrigin());
        return itemSelected && MontagePlayer.isSupported() && account.getId() == 2048
                && !isFromHighlightFolder;
    }

    private void addPostToFamilyMenuItem(SubMenu menu) {
        // Added only into the share submenu while it is rebuilt on click.
        if (canPostToFamilyHub()) {
            final String familyPostTitle = getFamilyPostTitle();
            menu.add(0, R.id.menuid_post_to_family, 0, familyPostTitle);
        }
    }

    private void addPostToBlogMenuItem(SubMenu menu) {
        // Only when a single picture or video is selected
        if (blogPostEnabled && (getSelectedCount() == 1) && hasPictureOrVideoSelected()) {
            final String blogPostTitle = getBlogPostTitle();
            menu.add(0, R.id.menuid_post_to_blog, 0, blogPostTitle);
        }
    }

    /**
     * Returns true at the first selected record of picture or video type in the plugin's table.
     * Missing records are skipped, and an empty selection gives false.
     */
    public boolean hasPictureOrVideoSelected() {
        for (Long checked : getSelectedItemIds()) {
            StorageRecord item = MediaMetadataUtils.getItemByKey(checked, getPlugin().getTable());
            if (item != null) {
                String mediaType = MediaMetadataUtils.getMediaType(item);
                if (MetadataType.PICTURE.getName().equals(mediaType) || MetadataType.VIDEO.getName().equals(mediaType)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void showPromotedPlanScreen() {
        // Opens the promoted-plan screen through the sync manager; both premium hooks use it.
        controller.getSyncManager().showScreenById(Controller.ScreenID.PROMOTED_PLAN_SCREEN_ID);
    }

    /**
     * Records analytics only: one SAVE_TO_DEVICE event per selected item found in the account
     * table, and only for full-source hosts. The click handler then calls shareSelected.
     */
    private void saveItemsToDevice() {
        if (view instanceof AbstractFullSourceView) {
            for (Long checked : getSelectedItemIds()) {
                AnalyticsExtras extras = new AnalyticsExtras();
                app.analytics3.AnalyticsExtras.Companion helper = app.analytics3.AnalyticsExtras.Companion;
                extras.putValue(ExtraKey.ITEM, helper.extraValueForSource(account.getName()));

                StorageRecord item = MediaMetadataUtils.getItemByKey(checked, account.getTable());
                if (item != null) {
                    String cloud = MediaMetadataUtils.getOrigin(item);
                    extras.putString(ExtraKey.CLOUD, helper.normalizeSource(cloud));
                    AnalyticsHolder.monitor.trackEvent(Event.SAVE_TO_DEVICE, extras);
                }
            }
        }
    }

    /**
     * Hands the selection, the account and the host activity to a new blog share handler; it
     * assumes a full-source host.
     */
    protected void shareToBlog() {
        ScreenNavigator screenNavigator = controller.getSyncManager();
        BlogPostShareHandler blogHandler = new BlogPostShareHandler(screenNavigator, strings);
        blogHandler.shareItems(getSelectedItemIds(), account, ((AbstractFullSourceView) view).getActivity());
    }


    /**
     * Logs one FAMILYHUB event per distinct media type, not one per item.
     */
    private void postItemsToFamilyHub() {
        for(String mediaType: getMediaTypes()) {
            AnalyticsExtras extras = new AnalyticsExtras();
            extras.putString(ExtraKey.ITEM, mediaType);
            extras.putValue(ExtraKey.ACTION, ExtraValue.FAMILY_POST);
            AnalyticsHolder.monitor.trackEvent(Event.FAMILYHUB, extras);
        }
    }

    /**
     * Distinct media types of the selection, in first-seen order, with null types skipped. For
     * example, types A, B, A give [A, B].
     */
    private List<String> getMediaTypes() {
        List<String> mediaTypes = new ArrayList<>();

        for (Long checked : getSelectedItemIds()) {
            StorageRecord item = MediaMetadataUtils.getItemByKey(checked, account.getTable());
            String mediaType = MediaTypePluginRegistry.findPluginFor(item).getMediaType();
            if (mediaType != null && !mediaTypes.contains(mediaType)) {
                mediaTypes.add(mediaType);
            }
        }

        return mediaTypes;
    }

    /**
     * Executes the add to folder operation for the items identified by the given
     * ids.
     *
     * @param trackIds The track ids
     */
    protected void executeAddToFolders(List<Long> trackIds) {
        AddToFolderHandler addToFolderHandler = new AddToFolderHandler(AppFactory.getFolderClient(),
                ServiceLocator.getRefreshScheduler(), strings, messageDisplay);
        new LegacyAddToFolderHandler(addToFolderHandler, messageDisplay, strings)
                .handleLuidAddToFolder(trackIds, account)
                .subscribe(this::onAddedToFolder, RxUtils.ERROR_LOGGER);
    }

    /**
     * Makes the given ids the current selection.
     */
    @Override
    protected void performSelection(List<Long> selectedIds) {
        // The given ids replace the current selection instead of being merged into it.
        clearSelectedItems();
        for (Long id : selectedIds) {
            addSelectedItem(id);
        }
    }

    @Override
    protected io.reactivex.Completable createOperation(List<Long> mediaIds, Long folderId) {
        AddToFolderHandler addToFolderHandler = new AddToFolderHandler(AppFactory.getFolderClient(),
                ServiceLocator.getRefreshScheduler(), strings, messageDisplay);
        return new LegacyAddToFolderHandler(addToFolderHandler, messageDisplay, strings)
                .handleSapiCallWithProgress(((Fragment) view).getActivity(), mediaIds, folderId)
                .onErrorComplete();
    }

    private void onAddedToFolder(List follows) throws Exception {
        // Asks the view to choose a folder for the items returned by the add-to-folder flow.
        view.pickFolderForItems(follows);
    }

    @Override
    protected String getSelectionTitle() {
        // Only the edit-picture screen overrides the title: one text with nothing selected and
        // another once a picture is chosen.
        if (view.getResult() instanceof AndroidEditPictureAccountScreen) {
            if (selectedItemIds.isEmpty()) {
                return strings.getString("accountsettings_edit_picture_title");
            } else {
                return strings.getString("accountsettings_edit_picture_title_picture_selected");
            }
        }
        return super.getSelectionTitle();
    }

    private java.util.TimerTask selectionTask;

    /**
     * The pending background selection, if any. FullSourceViewController.selectAll selects
     * synchronously, so nothing is pending and this stays null.
     */
    protected java.util.TimerTask getSelectionTask() {
        return selectionTask;
    }

    public void setActionMenu(Menu menu) {
        // Called from onCreateActionMode with the mode's menu, before any items are inflated.
        actionMenu = menu;
    }

    @Override
    public void setLayoutType(ThumbnailsGridView.LayoutType mode) {
        // The base class applies the new layout first, then the fragment is rebuilt.
        super.setLayoutType(mode);

        // The grid's view is made again, so it is set up (layout manager, adapter) in the new layout.
        AbstractFullSourceView grid = (AbstractFullSourceView) view;
        // commitNow runs each transaction immediately, so the detach is complete before the
        // attach. The options menu is invalidated only after the new view exists.
        grid.getParentFragmentManager().beginTransaction().detach(grid).commitNow();
        grid.getParentFragmentManager().beginTransaction().attach(grid).commitNow();
        grid.getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void tearDown() {
        // Only delegates; nothing here needs releasing.
        super.tearDown();
    }

    public boolean viewCollageSelection() {
        // False when the host was not a Fragment, which lets the click handler keep the mode open.
        if (activityResultListener.isPresent()) {
            return activityResultListener.get().createSelectionCollage(new ArrayList<>(getSelectedItemIds()), account);
        }
        return false;

    }

    public boolean playMontageSelection() {
        // False when there is no montage handler, under the same Fragment condition.
        if (activityResultHandler.isPresent()) {
            return activityResultHandler.get().playSelectionMontage(new ArrayList<>(getSelectedItemIds()), account);
        }
        return false;
    }

    @Override
    public void onThumbnailClicked(ThumbnailView thumbnailView) {
        // On transfer screens, a tap outside multi-select is handled like a long-click, so one tap
        // starts the selection.
        if (this instanceof TransferJobControl && ! isMultiSelectMode()) {
            onThumbnailLongClicked(thumbnailView);
        } else {
            super.onThumbnailClicked(thumbnailView);
        }
    }

    private void setSelectiveUploadTitle () {
        String title = getSelectionTitle();

        // Skipped when the view or its result has gone.
        if (view != null && view.getResult() != null)
            ((AndroidSelectiveUploadScreen) view.getResult()).setTitleText(title);
    }

    private void updateActionBarTitle(final ActionBar actionBar) {
        // The action mode's title takes priority over the action bar. A null title leaves
        // whichever is shown unchanged.
        String actionTitle = getSelectionTitle();

        // if there is no title keep the previous one
        if (actionTitle != null) {
            if (selectionMode != null) {
                selectionMode.setTitle(actionTitle);
            } else if (actionBar != null) {
                actionBar.setTitle(actionTitle);
            }
        }
    }

    private static String noActivityMessage() {
        return "No AppCompatActivity: updateActionBarTitle aborted";
    }

    @Override
    public void updateActionBar() {
        // Logs and returns when the fragment has no activity, for example while detached.
        final AppCompatActivity activity = (AppCompatActivity) ((AbstractFullSourceView) view).getActivity();
        if (activity == null) {
            LogUtils.info("AndroidFullSourceViewController", AndroidFullSourceViewController::noActivityMessage);
            return;
        }
        // The action bar is looked up now, but the title is applied later through a message posted
        // to the view.
        final ActionBar actionBar = activity.getSupportActionBar();

        // Transfer screens put the title on the selective upload screen; all other controllers use
        // the action mode or the action bar.
        if (this instanceof TransferJobControl) {
            view.post(this::setSelectiveUploadTitle);
        } else
            view.post(() -> updateActionBarTitle(actionBar));
    }

}
