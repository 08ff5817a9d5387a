package com.gallavio.client.controller;

import app.download.CloudDeleteQueue;
import app.download.PendingDownload;
import app.mediametadata.MediaMetadataUtils;
import app.platform.ServiceLocator;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.engine.ItemsDeleteTask;
import com.gallavio.client.notification.SuccessNotification;
import com.gallavio.client.source.LabelsMembership;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.transfer.upload.PendingUpload;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Handles the deletion of multiple items.
 */
public class DeleteItemsHandler {
    private final RefreshablePlugin plugin;
    private final Table itemTable;
    private final Table membershipTable;
    private final Controller controller;
    private final PendingUploadRepository uploadQueue;
    private final CloudDeleteQueue cloudDeleteQueue;

    /**
     * Creates an instance using the generic plugin data source and the controller objects.
     * @param plugin represents the generic plugin data source
     * @param controller represents the controller objects
     */
    public DeleteItemsHandler(
            RefreshablePlugin plugin,
            Controller controller) {
        // The event bus is passed as the cloud delete queue and the upload manager as the pending
        // upload repository.
        this(plugin, controller, controller.getUploadManager(), controller.getEventBus());
    }

    /**
     * Either queue may be null. The matching removal step then builds its list but enqueues or
     * removes nothing.
     */
    public DeleteItemsHandler(
            RefreshablePlugin plugin,
            Controller controller,
            PendingUploadRepository uploadQueue,
            CloudDeleteQueue cloudDeleteQueue) {
        this.plugin = plugin;
        // itemTable holds the item records. membershipTable is the plugin's other table, which is
        // handed to ItemsDeleteTask and MediaMetadataUtils.removeItem.
        this.itemTable = plugin.getActiveTable();
        this.membershipTable = plugin.getTable();
        this.controller = controller;
        this.uploadQueue = uploadQueue;
        this.cloudDeleteQueue = cloudDeleteQueue;
    }

    /**
     * Removes every label membership row of the given items, then refreshes the item count of each
     * affected label. Ids with no record or an empty guid are skipped in both passes.
     */
    private void deleteMembershipEntries(Vector<Long> ids) {
        String itemGuid = null;
        StorageRecord item = null;

        // From these items
        LabelsMembership membership = controller.getLabels().getStorageManager();
        // Get the labels
        Set<Long> labelsToRefresh = new HashSet<Long>();
        // Label ids are gathered before any row is deleted. Once the rows are gone, the item's
        // labels can no longer be looked up.
        for (Long id : ids) {
            item = MediaMetadataUtils.getItemByKey(id, itemTable);
            if (item == null) {
                continue;
            }
            itemGuid = MediaMetadataUtils.getGuid(item);
            if (StringUtils.isNotEmpty(itemGuid)) {
                List<Long> labelIds = membership.getLabelIdsForItem(itemGuid);
                labelsToRefresh.addAll(labelIds);
            }
        }

        // This local table comes from the label storage manager and hides the field of the same
        // name within this method.
        Table membershipTable = membership.getTable();
        try {
            // Delete the item from all the labels
            membershipTable.open();
            membershipTable.beginTransaction();
            for (Long id : ids) {
                item = MediaMetadataUtils.getItemByKey(id, itemTable);
                if (item == null) {
                    continue;
                }
                itemGuid = MediaMetadataUtils.getGuid(item);
                if (StringUtils.isNotEmpty(itemGuid)) {
                    FilterCriteria criteria = null;
                    try {
                        criteria = membershipTable.newCriteria();
                        criteria.addCondition(
                                membershipTable.getColumnIndex("item_guid"),
                                true,
                                0,
                                itemGuid);
                        membershipTable.delete(criteria);
                    } catch (IOException e) {
                        // A failure for one item is only logged. The loop goes on, and rows
                        // already deleted are still committed.
                        LogUtils.debugLazy("DeleteItemsHandler", () -> buildMembershipErrorMessage(e));
                    }
                }
            }
            // Skipped when open, beginTransaction or the commit itself throws, so nothing is
            // committed in that case.
            membershipTable.commitTransaction();
        } catch (IOException e) {
            LogUtils.error("DeleteItemsHandler", () -> membershipDeletionFailedMessage(), e);
        } finally {
            // endTransaction runs on every path, so a failed transaction is still closed. Its own
            // failure is ignored.
            try {
                membershipTable.endTransaction();
            } catch(IOException ignored) {}
        }
        // Counts are refreshed after the transaction ends, even if deletion failed. The set makes
        // each label refresh only once.
        for(Long labelId : labelsToRefresh) {
            Controller.getInstance().getLabels().updateLabelItemCount(labelId);
        }
    }

    /**
     * Builds message for failed membership deletion.
     */
    private static String buildMembershipErrorMessage(IOException e) {
        return "Unable to delete in the membership table: " + e.getMessage();
    }

    /**
     * Returns message for failed membership deletion.
     */
    private static String membershipDeletionFailedMessage() {
        return "Membership deletion failed";
    }

    /**
     * Queues one entry per id, each tagged with this plugin's id.
     */
    private void removeFromCloud(Vector<Long> ids) {
        //Delete also from pending download
        List<PendingDownload> pendingDownloads = new ArrayList<>();
        for (Long id : ids) {
            PendingDownload pendingDownload = new PendingDownload();
            pendingDownload.setItemId(id);
            pendingDownload.setRefreshableId(plugin.getId());
            pendingDownloads.add(pendingDownload);
        }
        if (cloudDeleteQueue != null) {
            cloudDeleteQueue.enqueue(pendingDownloads);
        }
    }

    /**
     * Drops pending uploads matched by item id and this plugin's id.
     */
    private void removeFromUploads(Vector<Long> ids) {
        //Delete also from pending uploads
        List<PendingUpload> pendingUploads = new ArrayList<>();
        for (Long id : ids) {
            PendingUpload pendingUpload = new PendingUpload();
            pendingUpload.setItemId(id);
            pendingUpload.setRefreshableId(plugin.getId());
            pendingUploads.add(pendingUpload);
        }
        if (uploadQueue != null) {
            uploadQueue.removeAll(pendingUploads);
        }
    }

    /**
     * Returns whether the task completed. DeleteItemsThread ignores this value.
     */
    private boolean runDeleteTask(Vector<Long> ids) {
        // completely remove deleted items
        ItemsDeleteTask deleteTask = new ItemsDeleteTask(ids, itemTable, membershipTable, controller);
        deleteTask.execute();
        return deleteTask.isCompleted();
    }

    /**
     * Calls prepare() only when the player is in status 2, its current item is one being deleted,
     * and its playback script is empty.
     */
    private void stopPlayingItems(Vector<Long> ids) {
        for (Long id : ids) {
            // If an item is played, do stop it only if the playback queue is empty
            ItemPlayer itemPlayer = plugin.getItemPlayer();
            if (itemPlayer != null &&
                    itemPlayer.getStatus() == 2 &&
                    itemPlayer.getPlaybackState().getItemId() == id &&
                    itemPlayer.getPlayback().getScriptSize() == 0) {
                itemPlayer.prepare();
            }
        }
    }

    /**
     * Deletes locally the items not uploaded with a guid and drops their ids, so later steps only
     * see items that are on the cloud. Ids with no record stay in the list. The caller's vector is
     * modified.
     */
    private void removeUnsyncedItems(Vector<Long> ids) {
        List<Long> notUploaded = new ArrayList<>();
        // remove items that were not yet uploaded from the data source
        // and from the list of items to delete
        for (Long id : ids) {
            StorageRecord item = MediaMetadataUtils.getItemByKey(id, itemTable);
            if (item == null) {
                continue;
            }
            if (MediaMetadataUtils.isUploadedWithGuid(item)) {
                continue;
            }

            // Not yet synchronized. Remove the item
            if (LogUtils.isLoggable(1)) {
                LogUtils.debugLazy("DeleteItemsHandler", () -> notOnCloudMessage());
            }
            notUploaded.add(id);
            MediaMetadataUtils.removeItem(item, itemTable, membershipTable);
        }
        // Removing after the loop keeps the for-each over ids from failing with a concurrent
        // modification.
        ids.removeAll(notUploaded);
    }

    /**
     * Returns message indicating that the item is not on the cloud.
     */
    private static String notOnCloudMessage() {
        return "Item is not on the cloud, skipping cloud deletion";
    }

    /**
     * Marks all given items as deleted in the local item store.
     */
    private void markItemsDeleted(Vector<Long> ids) {
        try {
            itemTable.open();
            Vector<Table.TableOperation> operations =  new Vector<>();
            for(Long id : ids) {
                StorageRecord record = itemTable.newRecordWithKey(id);
                record.put(itemTable.getColumnIndex("deleted"), 1L);
                record.put(itemTable.getColumnIndex("dirty"), 1L);
                operations.add(itemTable.new TableOperation(1, record));
            }
            itemTable.executeBatchOperations(operations);
        } catch (Exception ex) {
            LogUtils.error("DeleteItemsHandler", () -> softDeletionFailedMessage(), ex);
        }
    }

    /**
     * Returns message for soft deletion failure.
     */
    private static String softDeletionFailedMessage() {
        return "Soft deletion failed";
    }

    /**
     * Tells the refresh scheduler (the media controller) that items were removed.
     */
    private void clearDeletedItems(){
        SelectionListener mediaController = ServiceLocator.getRefreshScheduler();
        mediaController.forceRefresh(new ArrayList<>());
    }

    /**
     * The thread that handles the deletion of the specified items.
     */
    private class DeleteItemsThread extends Thread {
        private final Vector<Long> ids;

        public DeleteItemsThread(Vector<Long> ids) {
            this.ids = ids;
        }

        @Override
        public void run() {
            // Items are flagged as deleted first. deleteMembershipEntries must run before
            // removeUnsyncedItems and runDeleteTask, because it reads each record to get its guid
            // and skips records already removed. runDeleteTask then only receives the ids left by
            // removeUnsyncedItems.
            markItemsDeleted(ids);
            removeFromUploads(ids);
            removeFromCloud(ids);
            stopPlayingItems(ids);
            deleteMembershipEntries(ids);
            removeUnsyncedItems(ids);
            runDeleteTask(ids);
            clearDeletedItems();
            // Shown after the steps return, whether or not runDeleteTask completed.
            SuccessNotification.show();
        }
    }

    /**
     * Asynchronously deletes the items with the given ids on a new thread.
     * @param ids ids of the items to delete
     */
    public void deleteItemsAsync(Vector<Long> ids) {
        // Returns at once and the steps run on a new thread. The vector is shortened later by
        // removeUnsyncedItems, so the caller must not change it meanwhile.
        new DeleteItemsThread(ids).start();
    }

    /**
     * Synchronously deletes the given items. This method
     * is blocking.
     * @param toDelete - ids of the item to delete
     */
    public void deleteItems(List<Long> toDelete) {
        // Copying into a new Vector leaves the caller's list unchanged when removeUnsyncedItems
        // drops ids.
        deleteItemsSync(new Vector<Long>(toDelete));
    }

    /**
     * Synchronously deletes the given items. This method
     * is blocking.
     * @param ids - ids of the item to delete
     */
    public void deleteItemsSync(Vector<Long> ids) {
        // run() instead of start() executes all steps on the calling thread.
        new DeleteItemsThread(ids).run();
    }

}
