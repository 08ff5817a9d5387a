package com.gallavio.client.controller;

import app.family.storage.FamilyPlugin;
import app.mediametadata.MediaMetadataUtils;
import app.platform.ServiceLocator;
import app.screen.ScreenNavigator;
import app.screen.ScreenView;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.IntroduceYourselfUtil;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;

import messages.MessageLookup;

import java.util.List;
import java.util.Vector;

/**
 * Handles the various Family Hub actions on items of our own or
 * items from local storage.
 */
public class FamilyHubActionHandler {

    private final FamilyPlugin membershipChecker;
    private final Controller controller;
    private final ItemIdsListener familyHubClient;
    private final Configuration configuration;
    private final ScreenNavigator messageSender;
    private final MessageLookup resources;

    public FamilyHubActionHandler(Controller controller) {
        // The sync manager serves as the screen navigator and the family work scheduler as the
        // ItemIdsListener. The argument order differs from the field order.
        this(controller.getConnector().getLocalSource(),
                controller,
                controller.getSyncManager(),
                controller.getConfiguration(),
                ServiceLocator.getFamilyWorkScheduler());
    }

    /**
     * Builds the object for the given {@code membershipChecker} and {@code controller}.
     *
     * @param membershipChecker the family data holder
     * @param controller the basic operations
     */
    public FamilyHubActionHandler(
            FamilyPlugin membershipChecker,
            Controller controller,
            ScreenNavigator messageSender,
            Configuration configuration,
            ItemIdsListener familyHubClient) {
        this.membershipChecker = membershipChecker;
        this.controller = controller;
        this.configuration = configuration;
        // resources is the controller's source manager and supplies every localized string used
        // here.
        this.resources = controller.getSourceManager();
        this.messageSender = messageSender;
        this.familyHubClient = familyHubClient;
    }

    /**
     * Returns if all items in the parameter {@code itemIds} are uploaded.
     */
    private boolean allItemsInTable(List<Long> itemIds, RefreshablePlugin data) {
        Table itemTable = data.getActiveTable();
        return MediaMetadataUtils.allItemsUploaded(itemIds, itemTable);
    }

    /**
     * Filters items in the {@code ids} param and returns only the items of another member.
     */
    private Vector<Long> filterLocalItems(Vector<Long> ids) {
        // Keeps, in input order, the ids the family items metadata records as another member's:
        // the user's own items are already in the account. An empty input gives an empty result.
        Vector<Long> toImport = new Vector<>();
        String myId = configuration.getProfileModel().getUserId();
        for(Long id : ids) {
            if (!membershipChecker.getItemsMetadata().isOwnedBy(id, myId)) {
                toImport.add(id);
            }
        }
        return toImport;
    }

    /**
     * Returns true if any of the items in the parameter {@code itemIds} has not been yet uploaded.
     */
    private boolean hasItemsPendingUpload(Vector<Long> itemIds, Table table) {
        // Stops at the first local-only item, so only that id is logged.
        for (Long itemId : itemIds) {
            StorageRecord photo = MediaMetadataUtils.getItemByKey(itemId, table);
            if (MediaMetadataUtils.isLocalOnly(photo)) {
                LogUtils.warnLazy("FamilyHubActionHandler", () -> uploadNeededMessage(itemId));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 'at least item id {@code itemId}' needs to be uploaded on server'
     */
    private static String uploadNeededMessage(Long itemId) {
        return "At least item id " + itemId + " needs to be uploaded on server";
    }

    //
    // Callbacks
    //

    /**
     * Displays messaging for Family Hub posting success.
     *
     * @param ids items to post
     * @param plugin data source
     * @param host current view
     */
    private void notifyPostSuccess(Vector<Long> ids, RefreshablePlugin plugin, ScreenView host) {
        // The toast text is chosen by the number of items and filled with the source name.
        String successMessage = resources.getIndexedMessage(
                "family_wall_posting_toast",
                plugin.getName(),
                ids.size());
        messageSender.showToast(host, successMessage);

        // The posting work is scheduled after the toast is shown.
        familyHubClient.postItemsToFamily(ids, plugin.getId());
    }

    private void postWithFailureNotification(
            final Vector<Long> items,
            final RefreshablePlugin plugin,
            boolean bandwidthSaverFlow,
            final ScreenView host) {
        UploadTrigger.CommitListener commitListener = new UploadTrigger.CommitListener() {

            @Override
            public void onComplete() {
                IntroduceYourselfUtil.create().introduce(host,
                        132,
                        () -> doNothing());
            }

            @Override
            public void onFinish(boolean someFailed, boolean allFailed) {
                // someFailed picks the upload-failed detail, otherwise the upload-pending one.
                // allFailed does not change the text.
                String why = resources.getString(someFailed ?
                        "family_wall_posting_failed_notification_detail_upload_failed" :
                        "family_wall_posting_failed_notification_detail_upload_pending");
                String sourceName = plugin.getName();
                // The ${ERROR_DETAIL} placeholder in the indexed text is replaced by the chosen
                // detail.
                String details = StringUtils.replace(
                        resources.getIndexedMessage("family_wall_posting_failed_notification_details",
                                sourceName,
                                items.size()),
                        "${ERROR_DETAIL}", why);
                String title = resources.getString("notification_action_family_wall_posting");
                ErrorNotification.create(title, details, ErrorNotification.PersistenceType.PERMANENT).show();
            }

            private void doNothing() {
                // Do nothing
            }
        };
        UploadTrigger postTask = createPostTask();
        postTask.commit(postTask.createCommit(plugin, items, commitListener), bandwidthSaverFlow);
    }

    private static String postItemsLabel() {
        return "postItemsToFamilyHub";
    }

    private static String importItemsLabel() {
        return "importItemsToMyAccount";
    }

    private static String removeItemsLabel() {
        return "removeFromFamilyHub";
    }

    /**
     * When every item is already uploaded, only the success toast and the listener run. Otherwise
     * an upload is committed and the cannot-share toast is shown at once, before the upload
     * finishes.
     */
    private void postItemsNow(
            Vector<Long> ids,
            RefreshablePlugin plugin,
            boolean fromNotification,
            final ScreenView host) {
        LogUtils.traceLazy("FamilyHubActionHandler", () -> postItemsLabel());
        if (allItemsInTable(ids, plugin)) {
            notifyPostSuccess(ids, plugin, host);
        } else {
            // fromNotification reaches commit as its bandwidthSaverFlow argument.
            postWithFailureNotification(ids, plugin, fromNotification, host);
            String details = resources.getString("cannot_share_local_items");
            messageSender.showToast(host, details);
        }
    }

    /**
     * Returns the bandwidth saver controller.
     */
    protected BandwidthSaverController getBandwidthSaverController() {
        // Overridable, so a subclass can return a different controller.
        return controller.getBandwidthSaver();
    }

    /**
     * Creates the action that will trigger the upload.
     *
     * @return the action that will trigger the upload action.
     */
    protected UploadTrigger createPostTask() {
        // Overridable, so a subclass can return a different trigger.
        return new UploadTrigger(controller);
    }

    //
    // action handler
    //

    /**
     * Imports items from Family to the user's account.
     *
     * @param selected all items to import
     * @param screen current screen
     */
    public void importItemsToAccount(Vector<Long> selected, ScreenView screen) {
        // The import listener is called only when some item is left after filtering. When none is
        // left, the toast reports the full selection count instead.
        LogUtils.traceLazy("FamilyHubActionHandler", () -> importItemsLabel());
        Vector<Long> toImport = filterLocalItems(selected);
        String toastMessage = toImport.isEmpty() ?
                resources.getIndexedMessage("family_wall_importing_mine_toast", selected.size()) :
                resources.getIndexedMessage("family_wall_importing_toast", toImport.size());
        messageSender.showToast(screen, toastMessage);
        if (!toImport.isEmpty()) {
            familyHubClient.importItemsToMyAccount(toImport);
        }
    }

    /**
     * This operation is handled in two different ways:
     * <ul>
     * <li>if all items are on cloud, they are posted directly</li>
     * <li>otherwise the items are uploaded, after asking the bandwidth saver for the largest
     * local item size.</li>
     * </ul>
     *
     * @param selected items to post
     * @param plugin data source
     * @param screen current screen
     */
    public void postItemsToFamilyHub(
            final Vector<Long> selected,
            final RefreshablePlugin plugin,
            final ScreenView screen) {
        Table itemTable = plugin.getActiveTable();
        if (hasItemsPendingUpload(selected, itemTable)) {
            // Find the largest size among the items not yet uploaded
            long minimumBandwidth = 0;
            int sizeCol = itemTable.getColumnIndex("size");
            for(Long key : selected) {
                StorageRecord item = MediaMetadataUtils.getItemByKey(key, itemTable);
                if (MediaMetadataUtils.isLocalOnly(item)) {
                    long itemSize = item.getLong(sizeCol);
                    if (itemSize > minimumBandwidth) {
                        minimumBandwidth = itemSize;
                    }
                }
            }
            final long availableBandwidth = minimumBandwidth;
            getBandwidthSaverController().requestTransfer(
                    screen,
                    new BandwidthSaverController.BandwidthTask() {
                        @Override
                        public void complete(boolean fromNotification) {
                            postItemsNow(selected, plugin, fromNotification, screen);
                        }

                        @Override
                        public boolean isBandwidthAvailable(long bandwidth) {
                            // True only when the largest pending size is strictly greater than the
                            // given bandwidth. 8,000,000 against 5,000,000 gives true; against
                            // 8,000,000 it gives false.
                            return availableBandwidth > bandwidth;
                        }

                    },
                    false, true, false);
        } else {
            // With nothing pending, the items are posted at once, and not from a notification.
            postItemsNow(selected, plugin, false, screen);
        }
    }

    /**
     * Removes items from the Family Hub UI.
     *
     * @param selected items to remove
     * @param screen current screen
     */
    public void removeItemsFromFamilyHub(Vector<Long> selected, ScreenView screen) {
        LogUtils.traceLazy("FamilyHubActionHandler", () -> removeItemsLabel());
        // Removal goes ahead only when filterLocalItems keeps none of the selection, and then
        // every selected id is passed on. If it keeps any, nothing is removed and the failure text
        // about items from another member is shown.
        Vector<Long> toDelete = filterLocalItems(selected);
        String details = toDelete.isEmpty() ?
                resources.getIndexedMessage("family_wall_removing_toast", selected.size()) :
                StringUtils.replace(
                        resources.getIndexedMessage("family_wall_removing_failed_notification_details",
                        selected.size()),
                        "${ERROR_DETAIL}",
                        resources.getString("family_wall_removing_failed_items_from_another_member"));
        messageSender.showToast(screen, details);
        if (toDelete.isEmpty()) {
            familyHubClient.removeItemsFromFamily(selected);
        }
    }

    /**
     * Refreshes the family state.
     */
    public void refreshFamilyHubState() {
        FamilyHelper.getInstance().refreshFamily();
    }
}
