/*
 * Turns per-transfer state events into one summary message per batch of transfers. A single
 * instance registers with the EventBus for "transfer.state.change" events. addBatch records each
 * selected entity as "pending" under a key made from its global persistent ID and the transfer
 * group ID, plus a "transferType" entry. Each event moves the matching entry to completed, failed
 * or canceled. Once a batch has no pending entries it is removed and summarised in the
 * NotificationBar or a dialog, and a retry choice puts it back with its failed entries reset to
 * pending. The titles and flags of the latest events are kept in fields shared across all batches.
 */
package com.altarel.IMP.ui.action;

import android.content.res.Resources;

import com.altarel.IMP.device.AppSandboxDevice;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.AppState;
import com.altarel.IMP.ui.viewcontroller.ChoiceDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import app.res.StringResIds;

import app.media4.LocalDevice;
import app.media4.TransferManager;

import notification.NotificationBar;

import util.ConnectionUtils;
import common.EventBus;
import common.NotificationListener;

public class TransferStatusNotifier implements NotificationListener {
    /**
     * Each map holds one entry per transfer key, whose value is "pending", "completed", "failed"
     * or "canceled", plus a "transferType" entry and possibly a "collectionName" entry, which the
     * total count allows for.
     */
    private List<HashMap<String, String>> batches = new ArrayList<HashMap<String, String>>();
    private static TransferStatusNotifier instance;
    /**
     * completedTitle, failedTitle and itemCount are overwritten by the most recent completed or
     * failed event from any batch, and are read only when a finished batch is summarised.
     */
    private String completedTitle;
    private String failedTitle;
    private int itemCount;

    /**
     * For an ID of 42 and group "g7" this yields "42_g7"; transferKey and findFailedTransfers use
     * the same format, so all three must stay consistent.
     */
    private static String buildKey(MediaEntity entity, String transferGroupID) {
        return entity.getGlobalPersistentID() + "_" + transferGroupID;
    }

    /**
     * Registering in the constructor means the listener becomes active as soon as getInstance
     * first creates the instance.
     */
    private TransferStatusNotifier() {
        EventBus.getInstance().registerListener(this, "transfer.state.change");
    }

    /**
     * Exposes the key format so other code can look up a transfer under the same key used in the
     * batches.
     */
    public static String transferKey(Transfer transfer) {
        return buildKey(transfer.getMediaItem(), transfer.getTransferGroupID());
    }

    /**
     * Resolves each "failed" key back to its Transfer through TransferManager; keys whose transfer
     * is no longer known there are skipped.
     */
    private List<Transfer> findFailedTransfers(HashMap<String, String> batch) {
        List<Transfer> failedTransfer = new ArrayList<Transfer>();
        for (String key : batch.keySet()) {
            if ("failed".equals(batch.get(key))) {
                Transfer transfer = TransferManager.getInstance().getTransfer(key);
                if (transfer != null) {
                    failedTransfer.add(transfer);
                }
            }
        }
        return failedTransfer;
    }

    /**
     * The transfer type is "download" when the group ID resolves to a LocalDevice or
     * AppSandboxDevice; otherwise the key is still added with a null value, so the map size always
     * includes one type entry.
     */
    private HashMap<String, String> createBatch(Set<MediaEntity> entities, String transferGroupID) {
        HashMap<String, String> batch = new HashMap<String, String>();
        for (MediaEntity entity : entities) {
            batch.put(buildKey(entity, transferGroupID), "pending");
        }

        Device device = DeviceManager.getInstance().getDeviceById(transferGroupID);
        if (device instanceof LocalDevice || device instanceof AppSandboxDevice) {
            batch.put("transferType", "download");
        } else {
            batch.put("transferType", null);
        }
        return batch;
    }

    private void updateTransferState(Transfer transfer) {
        String key = buildKey(transfer.getMediaItem(), transfer.getTransferGroupID());

        String state = null;
        // States 4, 6 and 5 map to completed, failed and canceled; any other state leaves state
        // null and the event is ignored below.
        if (transfer.getState() == 4) {
            MediaItem item = transfer.getMediaItem();
            this.completedTitle = item.getAugmentedTitle();
            // The item's flags are kept in itemCount and later tested as itemFlags.
            itemCount = item.getFlags();
            state = "completed";
        } else if (transfer.getState() == 6) {
            this.failedTitle = transfer.getMediaItem().getAugmentedTitle();
            state = "failed";
        } else if (transfer.getState() == 5) {
            state = "canceled";
        }

        // Only completed, failed and canceled transfers are tracked
        if (state == null) {
            return;
        }

        // Pull out the batch
        HashMap<String, String> currentBatch = null;
        // The loop does not stop at the first match, so every batch holding this key is updated,
        // and currentBatch ends up as the last such batch.
        for (HashMap<String, String> batch : batches) {
            String status = batch.get(key);
            if (status != null) {
                batch.put(key, state);
                currentBatch = batch;
            }
        }

        if (currentBatch != null) {
            // Leave out the transferType entry, and the collection entries if present
            int total = currentBatch.containsKey("collectionName") ? currentBatch.size() - 3 : currentBatch.size() - 1;
            int pendingCount = 0;

            // Batch is complete if we don't have any more pending
            for (String assetID : currentBatch.keySet()) {
                String status = currentBatch.get(assetID);
                if ("pending".equals(status)) {
                    pendingCount++;
                }
            }

            if (pendingCount == 0) {
                // The batch is removed before any message is built, so later events for the same
                // keys no longer match it; only the retry handlers add it back.
                batches.remove(currentBatch);

                int completed = 0;
                int failed = 0;
                int canceled = 0;
                // Every entry is counted by its status; the type and collection entries match none
                // of the three strings, so they are not counted.
                for (String assetID : currentBatch.keySet()) {
                    String status = currentBatch.get(assetID);
                    if ("failed".equals(status)) {
                        failed++;
                    }
                    if ("completed".equals(status)) {
                        completed++;
                    }
                    if ("canceled".equals(status)) {
                        canceled++;
                    }
                }

                // Display a message to the user
                AppState appState = AppState.getInstance();
                String title = null;
                String message = null;
                int itemFlags;

                Resources resources = appState.getResources();
                // The single-item title is used only when the batch has one item, or exactly one
                // completion and no failures; it comes from the most recent completion event.
                if (total == 1 || (completed == 1 && failed == 0)) {
                    title = this.completedTitle;
                }
                if (total == 1 || (completed == 1 && failed == 0)) {
                    itemFlags = itemCount;
                } else {
                    itemFlags = 0;
                }

                // A download batch whose flags have any of the low eight bits set ends silently;
                // for example, flags 0x0102 give 0x02 and return. The batch has already been
                // removed at this point.
                if ((currentBatch.get("transferType") == "download") && (itemFlags & 0xFF) != 0) {
                    return;
                }


                // Collection downloads report the collection name when nothing failed or was
                // canceled, and otherwise describe what was downloaded; nothing is shown if the
                // bar is already visible.
                if (currentBatch.get("transferType") == "collectionDownload") {
                    if (failed == 0 && canceled == 0) {
                        String collectionName = currentBatch.get("collectionName");
                        message = String.format(resources.getString(StringResIds.collection_download_complete_format), collectionName);
                    } else if (completed > 0) {
                        if (completed == 1) {
                            if ((itemFlags & 0x00ff00) != 0) {
                                message = resources.getString(StringResIds.collection_single_item_flagged);
                            } else {
                                message = resources.getString(StringResIds.collection_single_item);
                            }
                            message = resources.getString(StringResIds.collection_single_item_downloaded);
                        } else {
                            message = String.format(resources.getString(StringResIds.items_downloaded_format), completed);
                        }
                    }

                    if (!NotificationBar.getInstance().isShowing()) {
                        NotificationBar.getInstance().show(message);
                    }
                    return;
                } else if (failed > 0) {
                    if (currentBatch.get("transferType") == "download") {
                        if (failed == 1) {
                            message = String.format(resources.getString(StringResIds.download_failed_format), this.failedTitle);
                        } else {
                            message = String.format(resources.getString(StringResIds.downloads_failed_format), failed);
                        }
                        // The connection hint is appended only when ConnectionUtils reports a
                        // connection.
                        if (ConnectionUtils.isConnected(appState.getApplicationContext())) {
                            message += "\n" + String.format(resources.getString(StringResIds.connection_hint_format),
                                    resources.getString(StringResIds.download_hint));
                        }
                        // If a bar is already showing, it is dismissed and this failure message is
                        // not shown; the failed transfers are unregistered on both paths.
                        if (NotificationBar.getInstance().isShowing()) {
                            NotificationBar.getInstance().dismiss();
                            List<Transfer> failedTransfer = findFailedTransfers(currentBatch);
                            for (Transfer failedTransfer1 : failedTransfer) {
                                TransferManager.getInstance().unregisterTransfer(failedTransfer1);
                            }
                        } else {
                            // The failed transfers are looked up before any are unregistered,
                            // because findFailedTransfers resolves them through TransferManager.
                            List<Transfer> failedTransfer = findFailedTransfers(currentBatch);
                            NotificationBar.getInstance().show(message);
                            for (Transfer failedTransfer1 : failedTransfer) {
                                TransferManager.getInstance().unregisterTransfer(failedTransfer1);
                            }
                        }
                    } else if (currentBatch.get("transferType") == "upload") {

                        // The group name comes from the transfer whose event completed the batch.
                        String displayGroupName = transfer.getDisplayGroupName();

                        if (failed == 1) {
                            message = String.format(resources.getString(StringResIds.upload_failed_format), failedTitle,
                                    displayGroupName);
                        } else {
                            message = String.format(resources.getString(StringResIds.uploads_failed_format), failed,
                                    displayGroupName);
                        }
                        if (ConnectionUtils.isConnected(appState.getApplicationContext())) {
                            message += "\n" + String.format(resources.getString(StringResIds.connection_hint_format),
                                    resources.getString(StringResIds.upload_hint));
                        }
                        if (NotificationBar.getInstance().isShowing()) {
                            NotificationBar.getInstance().dismiss();
                            List<Transfer> failedTransfer = findFailedTransfers(currentBatch);
                            for (Transfer failedTransfer1 : failedTransfer) {
                                TransferManager.getInstance().unregisterTransfer(failedTransfer1);
                            }
                        } else {

                            // Final local copies let the anonymous completion handlers capture the
                            // batch, the batch list and the failed transfers.
                            final HashMap<String, String> batch = currentBatch;
                            final List<HashMap<String, String>> batchList = batches;
                            final List<Transfer> failedTransfers = findFailedTransfers(batch);

                            // A retry button is offered only when at least one failed transfer
                            // could still be resolved; otherwise a close-only dialog is shown.
                            if (!failedTransfers.isEmpty()) {
                                ChoiceDialogController.showTwoButtonDialogRes(StringResIds.upload_failed_title, message,
                                        StringResIds.retry_button, StringResIds.close_button, new ViewController.PresentationCompletionHandler() {
                                    @Override
                                    public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                                        // Result 1 retries and unregisters each failed transfer,
                                        // resets its entry to pending and re-adds the batch, so
                                        // the retried transfers' events finish it again. Result 0
                                        // only unregisters. Any other result does nothing.
                                        if (result == 1) {
                                            for (Transfer failedTransfer : failedTransfers) {
                                                failedTransfer.retry();
                                                TransferManager.getInstance().unregisterTransfer(failedTransfer);
                                            }
                                            resetFailed(batch);
                                            batchList.add(batch);
                                        } else if (result == 0) {
                                            for (Transfer failedTransfer : failedTransfers) {
                                                TransferManager.getInstance().unregisterTransfer(failedTransfer);
                                            }
                                        }
                                    }
                                });
                            } else {
                                ChoiceDialogController.showMessageDialogRes(StringResIds.upload_failed_title, message, StringResIds.close_button,
                                        new ViewController.PresentationCompletionHandler() {
                                            @Override
                                            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                                                if (result == 1) {
                                                    for (Transfer failedTransfer : failedTransfers) {
                                                        TransferManager.getInstance().unregisterTransfer(failedTransfer);
                                                    }
                                                }
                                            }
                                        });
                            }
                        }
                    } else if (currentBatch.get("transferType") == "sendTo") {
                        if (failed == 1) {
                            message = String.format(resources.getString(StringResIds.send_failed_format), failedTitle);
                        } else {
                            message = String.format(resources.getString(StringResIds.sends_failed_format), failed);
                        }

                        if (ConnectionUtils.isConnected(appState.getApplicationContext())) {
                            message += "\n" + String.format(resources.getString(StringResIds.connection_hint_format),
                                    resources.getString(StringResIds.send_hint));
                        }

                        if (NotificationBar.getInstance().isShowing()) {
                            NotificationBar.getInstance().dismiss();
                            List<Transfer> failedTransfer = findFailedTransfers(currentBatch);
                            for (Transfer failedTransfer1 : failedTransfer) {
                                TransferManager.getInstance().unregisterTransfer(failedTransfer1);
                            }
                        } else {

                            final HashMap<String, String> batch = currentBatch;
                            final List<HashMap<String, String>> batchList = batches;
                            final List<Transfer> failedTransfers = findFailedTransfers(batch);

                            if (!failedTransfers.isEmpty()) {
                                ChoiceDialogController.showTwoButtonDialogRes(StringResIds.send_failed_title, message,
                                        StringResIds.retry_button, StringResIds.close_button, new ViewController.PresentationCompletionHandler() {
                                    @Override
                                    public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                                        if (result == 1) {
                                            for (Transfer failedTransfer : failedTransfers) {
                                                failedTransfer.retry();
                                                TransferManager.getInstance().unregisterTransfer(failedTransfer);
                                            }
                                            resetFailed(batch);
                                            batchList.add(batch);
                                        } else if (result == 0) {
                                            for (Transfer failedTransfer : failedTransfers) {
                                                TransferManager.getInstance().unregisterTransfer(failedTransfer);
                                            }
                                        }
                                    }
                                });
                            } else {
                                ChoiceDialogController.showMessageDialogRes(StringResIds.send_failed_title, message, StringResIds.close_button,
                                        new ViewController.PresentationCompletionHandler() {
                                            @Override
                                            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                                                if (result == 1) {
                                                    for (Transfer failedTransfer : failedTransfers) {
                                                        TransferManager.getInstance().unregisterTransfer(failedTransfer);
                                                    }
                                                }
                                            }
                                        });
                            }

                        }
                    }
                } else if (completed > 0) {
                    if (completed == 1) {
                        if (currentBatch.get("transferType") == "download") {
                            // A single completed download shows no message
                        } else if (currentBatch.get("transferType") == "upload") {
                            message = resources.getString(StringResIds.upload_complete);
                        } else if (currentBatch.get("transferType") == "sendTo") {
                            message = String.format(resources.getString(StringResIds.send_complete_format), title);
                        }
                    } else {
                        if (currentBatch.get("transferType") == "download") {
                            message = String.format(resources.getString(StringResIds.items_downloaded_format), completed);
                        } else if (currentBatch.get("transferType") == "upload") {
                            message = String.format(resources.getString(StringResIds.uploads_complete_format), completed);
                        } else if (currentBatch.get("transferType") == "sendTo") {
                            message = String.format(resources.getString(StringResIds.sends_complete_format), completed);
                        }
                    }

                    // The completion message is shown only if no bar is already visible.
                    if (!NotificationBar.getInstance().isShowing()) {
                        NotificationBar.getInstance().show(message);
                    }
                }
            }
        }
    }

    /**
     * Only failed entries go back to pending, so the re-added batch stays open until the retried
     * transfers report; completed and canceled entries keep their status and are counted again in
     * the next summary.
     */
    private void resetFailed(HashMap<String, String> currentBatch) {
        for (String assetID : currentBatch.keySet()) {
            String status = currentBatch.get(assetID);
            if ("failed".equals(status)) {
                currentBatch.put(assetID, "pending");
            }
        }
    }

    /**
     * Created lazily on first call; after close clears the reference, the next call builds a new
     * instance that registers its own listener.
     */
    public static TransferStatusNotifier getInstance() {
        if (instance == null) {
            instance = new TransferStatusNotifier();
        }
        return instance;
    }

    /**
     * The batch must be added before its transfers reach a final state; events for keys that are
     * in no batch are ignored.
     */
    public void addBatch(Set<MediaEntity> entitySet, String transferGroupID) {
        HashMap<String, String> batch = createBatch(entitySet, transferGroupID);
        batches.add(batch);
    }

    /**
     * Only the static reference is cleared; this object stays registered with the EventBus.
     */
    public void close() throws IOException {
        instance = null;
    }

    /**
     * Any exception thrown by close is swallowed, so shutdown never throws.
     */
    public static void shutdown() {
        if (instance != null) {
            try {
                instance.close();
            } catch (Exception e) {
                // Don't need to check
            }
        }
    }

    @Override
    public void handleNotification(String notification, Object sender, Object info) {
        // Other notifications are ignored; for this one the info object is expected to be a
        // Transfer.
        // A notifier that close has replaced or cleared ignores further events.
        if (notification.equals("transfer.state.change") && instance == this) {
            Transfer transfer = (Transfer) info;
            updateTransferState(transfer);
        }
    }
}
