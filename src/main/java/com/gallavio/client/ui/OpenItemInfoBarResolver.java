/*
 * Works out which info-bar state an opened media item is in, and turns a state into a localized
 * message. getState checks in a fixed order: a pending download, an oversize item, a pending
 * upload, and last whether the item exists on the device; the first check that gives a state wins.
 * The download and upload checks combine network status, the user's network constraint, the forced
 * flags, the pause status and the battery level, all read from the collaborators passed to the
 * constructor. No state is cached between calls, so every call reads the current values.
 */
package com.gallavio.client.ui;

import app.download.CloudDeleteQueue;
import app.download.DownloadTransferControlStore;
import app.download.PendingDownload;
import app.mediametadata.MediaMetadataUtils;
import app.network.NetworkSetupRunner;
import app.sync.refresh.RefreshablePlugin;
import app.connectivity.NetworkStatusObserver;
import app.transfer.ForcedUploadState;
import app.transfer.UploadControlStatus;

import com.gallavio.battery.BatteryLevelControllerI;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.dal.ForcedDownloadStore;
import com.gallavio.network.NetworkConstraint;
import com.gallavio.network.NetworkStatus;
import com.gallavio.transfer.TransferControlStatus;
import com.gallavio.transfer.upload.PendingUpload;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.MediaSourceHandler;
import com.gallavio.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class OpenItemInfoBarResolver {

    /**
     * Maps each state to a message key for getInfoBarMessage; states with no entry here, such as
     * UPLOAD_FAILED and DEFAULT_STATE, get no message.
     */
    private static final Map<OpenItemScreen.OpenItemState, String> STATE_MESSAGES = new HashMap<>();

    private final Controller                   controller;
    /**
     * Its id is passed together with the item id to both queue lookups.
     */
    private final RefreshablePlugin localStore;

    private final NetworkSetupRunner networkSettings;
    private final NetworkStatusObserver networkStatusProvider;

    private final PendingUploadRepository uploadQueue;
    private final CloudDeleteQueue downloadQueue;

    private final UploadControlStatus transferQueue;
    private final DownloadTransferControlStore transferControl;

    private final ForcedUploadState uploadStatus;
    private final ForcedDownloadStore saveTracker;

    private final BatteryLevelControllerI batteryLevelController;

    static {
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.UPLOADING, "open_item_infobar_uploading");
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.VALIDATING, "open_item_infobar_validating");
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.SAVING, "open_item_infobar_saving");
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.NEED_WIFI_TO_UPLOAD, "open_item_infobar_notuploaded_pendingwifi");
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.NEED_WIFI_TO_DOWNLOAD, "open_item_infobar_notdownloaded_pendingwifi");
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.NEED_NETWORK_TO_UPLOAD, "open_item_infobar_notuploaded_pendingnetwork");
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.NEED_NETWORK_TO_DOWNLOAD, "open_item_infobar_notdownloaded_pendingnetwork");
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.UPLOAD_PAUSED,"open_item_infobar_notuploaded_paused");
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.DOWNLOAD_PAUSED, "open_item_infobar_notdownloaded_paused");
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.UPLOAD_PAUSED_BATTERY, "open_item_infobar_notuploaded_pausedbattery");
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.DOWNLOAD_PAUSED_BATTERY, "open_item_infobar_notdownloaded_pausedbattery");
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.NOT_ENOUGH_SPACE, "open_item_infobar_quota_exceeded");
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.NOT_ENOUGH_SPACE_SUBS_ENABLED, "open_item_infobar_quota_exceeded_subscriptions_enabled");
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.REMOTE_ITEM, "open_item_infobar_not_saved_on_device");
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.ITEMOVERMAXSIZE, "open_item_infobar_oversize");
    }

    /**
     * downloadQueue and uploadQueue may be null; getDownloadState or getUploadState then returns
     * null and getState skips that check.
     */
    public OpenItemInfoBarResolver(
            Controller controller,
            RefreshablePlugin localStore,
            PendingUploadRepository uploadQueue,
            CloudDeleteQueue downloadQueue,
            NetworkStatusObserver networkStatusProvider,
            NetworkSetupRunner networkSettings,
            UploadControlStatus transferQueue,
            DownloadTransferControlStore transferControl,
            ForcedUploadState uploadStatus,
            ForcedDownloadStore saveTracker,
            BatteryLevelControllerI batteryLevelController) {

        this.controller = controller;
        this.localStore = localStore;

        this.uploadQueue = uploadQueue;
        this.downloadQueue = downloadQueue;

        this.networkStatusProvider = networkStatusProvider;
        this.networkSettings = networkSettings;

        this.transferQueue = transferQueue;
        this.transferControl = transferControl;

        this.uploadStatus = uploadStatus;
        this.saveTracker = saveTracker;

        this.batteryLevelController = batteryLevelController;
    }

    /**
     * Resolves a queued download once the network rules allow it. A paused transfer control comes
     * first. Next, a forced download shows SAVING even on low battery. Otherwise LOW battery gives
     * DOWNLOAD_PAUSED_BATTERY, and anything else gives SAVING.
     */
    private OpenItemScreen.OpenItemState getDownloadPausedState() {
        TransferControlStatus status = transferControl.getTransferControlStatus();
        if (TransferControlStatus.Paused.equals(status)) {
            return OpenItemScreen.OpenItemState.DOWNLOAD_PAUSED;
        } else if (saveTracker.isForcedDownload()) {
            return OpenItemScreen.OpenItemState.SAVING;
        } else {

            BatteryLevelControllerI.BatteryStatus batteryStatus = batteryLevelController.getBatteryStatus();
            if (BatteryLevelControllerI.BatteryStatus.LOW.equals(batteryStatus)) {
                return OpenItemScreen.OpenItemState.DOWNLOAD_PAUSED_BATTERY;
            }
            return OpenItemScreen.OpenItemState.SAVING;
        }
    }

    /**
     * Uses the same order as the download case, with one extra step after the pause check: an item
     * whose metadata still has a pending upload state shows VALIDATING. Example: not paused, not
     * pending, not forced and battery LOW gives UPLOAD_PAUSED_BATTERY.
     */
    private OpenItemScreen.OpenItemState getUploadPausedState(StorageRecord item) {
        TransferControlStatus status = transferQueue.getStatus();
        if (TransferControlStatus.Paused.equals(status)) {
            return OpenItemScreen.OpenItemState.UPLOAD_PAUSED;
        } else if (MediaMetadataUtils.hasPendingUploadState(item)) {
            return OpenItemScreen.OpenItemState.VALIDATING;
        } else if (uploadStatus.isForced()) {
            return OpenItemScreen.OpenItemState.UPLOADING;
        } else {

            BatteryLevelControllerI.BatteryStatus batteryStatus = batteryLevelController.getBatteryStatus();
            if (BatteryLevelControllerI.BatteryStatus.LOW.equals(batteryStatus)) {
                return OpenItemScreen.OpenItemState.UPLOAD_PAUSED_BATTERY;
            }
            return OpenItemScreen.OpenItemState.UPLOADING;
        }
    }

    /**
     * Only a size strictly above the limit counts as oversize, so a size equal to the maximum is
     * accepted. A null item, or one with no size, is never oversize.
     */
    private boolean isOversize(StorageRecord item) {
        if (item == null) {
            return false;
        }

        Long size = MediaMetadataUtils.getSize(item);

        // The limit is read on each call from the Controller singleton's customization, not from
        // the injected controller.
        long maxSize = Controller.getInstance().getCustomization().getUploadMaxFileSize();

        return size != null && size > maxSize;
    }

    /**
     * Returns null when there is no download queue or the item is not queued for the local store,
     * which lets getState move on. The item id must be a Long, or the cast throws
     * ClassCastException.
     */
    protected OpenItemScreen.OpenItemState getDownloadState(StorageRecord item) {
        if (downloadQueue == null) {
            return null;
        }

        PendingDownload downloadItem = downloadQueue.find((Long) item.getId(), localStore.getId());
        if (downloadItem == null) {
            return null;
        }

        NetworkConstraint networkConstraint = networkSettings.getNetworkConstraint();
        NetworkStatus networkStatus = networkStatusProvider.getStatus();
        // Being offline outranks every other download condition, including a paused transfer.
        if (networkStatus == NetworkStatus.DISCONNECTED) {
            return OpenItemScreen.OpenItemState.NEED_NETWORK_TO_DOWNLOAD;
        } else {
            // Wi-Fi rules apply only on a mobile connection and only to downloads that are not
            // forced. Example: CONNECTED_3G with WIFI_ONLY_LARGE_ITEMS and a small item falls
            // through to getDownloadPausedState, as does any other constraint.
            if (networkStatus == NetworkStatus.CONNECTED_3G && !downloadItem.isForced()) {
                if (networkConstraint == NetworkConstraint.WIFI_ONLY) {
                    return OpenItemScreen.OpenItemState.NEED_WIFI_TO_DOWNLOAD;
                } else if (networkConstraint == NetworkConstraint.WIFI_ONLY_LARGE_ITEMS) {
                    if (downloadItem.isLargeItem()) {
                        return OpenItemScreen.OpenItemState.NEED_WIFI_TO_DOWNLOAD;
                    } else {
                        return getDownloadPausedState();
                    }
                }
            }
            return getDownloadPausedState();
        }
    }

    /**
     * Mirrors getDownloadState for the upload queue, returning null when there is no queue or the
     * item is not pending upload.
     */
    protected OpenItemScreen.OpenItemState getUploadState(StorageRecord item) {
        if (uploadQueue == null) {
            return null;
        }

        PendingUpload uploadItem = uploadQueue.find((Long) item.getId(), localStore.getId());
        if (uploadItem == null) {
            return null;
        }

        NetworkConstraint networkConstraint = networkSettings.getNetworkConstraint();
        NetworkStatus networkStatus = networkStatusProvider.getStatus();
        if (networkStatus == NetworkStatus.DISCONNECTED) {
            return OpenItemScreen.OpenItemState.NEED_NETWORK_TO_UPLOAD;
        } else {
            // Failed uploads in the queue are reported as a space problem for every pending item,
            // ahead of the Wi-Fi rules. The subscription variant needs both subscriptions enabled
            // and a secure customization.
            if (uploadQueue.hasFailedUploads()) {
                if (controller.getConfiguration().isSubscriptionsEnabled() && controller.getCustomization().isSecure()) {
                    return OpenItemScreen.OpenItemState.NOT_ENOUGH_SPACE_SUBS_ENABLED;
                } else {
                    return OpenItemScreen.OpenItemState.NOT_ENOUGH_SPACE;
                }
            }
            if (networkStatus == NetworkStatus.CONNECTED_3G && !uploadItem.isForced()) {
                if (networkConstraint == NetworkConstraint.WIFI_ONLY) {
                    return OpenItemScreen.OpenItemState.NEED_WIFI_TO_UPLOAD;
                } else if (networkConstraint == NetworkConstraint.WIFI_ONLY_LARGE_ITEMS) {
                    if (uploadItem.isLargeItem()) {
                        return OpenItemScreen.OpenItemState.NEED_WIFI_TO_UPLOAD;
                    } else {
                        return getUploadPausedState(item);
                    }
                }
            }

            return getUploadPausedState(item);
        }
    }

    /**
     * Order matters here. A queued download hides an oversize or upload state, and oversize is
     * checked before the upload queue, so an oversize item that is pending upload shows
     * ITEMOVERMAXSIZE. A null item gives DEFAULT_STATE, and no path returns null.
     */
    public OpenItemScreen.OpenItemState getState(StorageRecord item) {

        if (item == null) {
            return OpenItemScreen.OpenItemState.DEFAULT_STATE;
        }

        OpenItemScreen.OpenItemState state = getDownloadState(item);

        if (state != null) {
            return state;
        }

        state = isOversize(item) ? OpenItemScreen.OpenItemState.ITEMOVERMAXSIZE : null;

        if (state != null) {
            return state;
        }

        state = getUploadState(item);

        if (state != null) {
            return state;
        }

        String path = item.getString(item.getColumnIndex("item_path"));
        String uri = item.getString(item.getColumnIndex("item_uri"));

        MediaSourceHandler mediaSourceHandler = controller.getUtils();
        // The item counts as saved if either its path is an existing local file or its uri an
        // accessible content uri. Otherwise it is REMOTE_ITEM.
        boolean isSaved = mediaSourceHandler.isExistingLocalFile(path) || mediaSourceHandler.isAccessibleContentUri(uri);

        if (!isSaved) {
            return OpenItemScreen.OpenItemState.REMOTE_ITEM;
        }

        // Reached only for an item that is on the device and is queued for neither download nor
        // upload.
        state = isOversize(item) ? OpenItemScreen.OpenItemState.ITEMOVERMAXSIZE : OpenItemScreen.OpenItemState.DEFAULT_STATE;

        return state;
    }


    /**
     * Looks up the state's message key and returns the text that the controller's source manager
     * gives for it. A state without a key returns null, and so does a null state, since the map
     * holds no null key.
     */
    public String getInfoBarMessage(OpenItemScreen.OpenItemState state) {
        String label = OpenItemInfoBarResolver.STATE_MESSAGES.get(state);

        if (StringUtils.hasText(label)) {
            label = controller.getSourceManager().getMessage(label);

            return label;
        }

        return null;
    }
}
