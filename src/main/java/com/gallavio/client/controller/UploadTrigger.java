/*
 * Starts selective uploads for chosen items and reports when the whole batch is done. A
 * PendingCommit tracks which item ids are still pending and files each result into outcome lists.
 * When the last id finishes, it calls onComplete or onFinish exactly once. commit() registers a
 * bus listener and adds the commit under the pendingCommits lock. It finishes at once any item
 * already uploaded or too large, and queues the rest with the upload manager. Listeners then match
 * upload messages to commits by sync source and pending id, and remove finished commits.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.sync.SyncSource;
import com.gallavio.transfer.upload.ItemIsOversizeException;
import com.gallavio.transfer.upload.PendingUpload;
import com.gallavio.transfer.upload.PendingUploadFactory;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.Log;

import eventbus.BusListener;
import eventbus.GlobalEventBus;
import app.mediametadata.MediaMetadataUtils;
import messages.MessageLookup;
import app.sync.refresh.RefreshablePlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Triggers and monitors selective upload commits.
 */
public class UploadTrigger {

    /**
     * Static, so it is shared by every UploadTrigger. It keeps the listeners registered on the
     * global bus reachable until they unregister.
     */
    private static final Vector<UploadMessageListener> busListeners = new Vector<>();

    /**
     * Guarded by synchronizing on the vector itself, both in commit and in the listener's loop.
     */
    private final Vector<PendingCommit> pendingCommits = new Vector<>();

    /**
     * An interface for communication with the listeners about commit status
     */
    public interface CommitListener {
        void onFinish(boolean hasFailures, boolean hasAborts);
        void onComplete();
    }

    /**
     * Monitors pending selective upload commit.
     */
    public abstract class PendingCommit {

        /**
         * Guards finished and the empty-pending check, so only one thread can complete a commit.
         */
        private final Object lock = new Object();

        /**
         * Becomes true once the last pending id is removed. Later item calls return early, so the
         * completion callbacks fire at most once.
         */
        private boolean finished = false;

        protected RefreshablePlugin container;
        protected Vector<Long> itemIds;
        /**
         * A copy of itemIds. Ids are removed from it as results arrive, while itemIds keeps the
         * original selection.
         */
        protected Vector<Long> pendingIds;
        protected MessageLookup strings;

        private Vector<Long> completedIds;
        private Vector<Long> failedIds;
        private Vector<Long> skippedIds;
        private Vector<Long> abortedIds;
        private Vector<Long> rejectedIds;
        private Vector<Long> pausedIds;

        public PendingCommit(RefreshablePlugin container, Vector<Long> itemIds) {
            this.container = container;
            this.itemIds = itemIds;
            this.pendingIds = new Vector<>(itemIds);
            this.strings = controller.getSourceManager();
            controller.getConfiguration();
            this.completedIds = new Vector<>();
            this.failedIds = new Vector<>();
            this.skippedIds = new Vector<>();
            this.abortedIds = new Vector<>();
            this.rejectedIds = new Vector<>();
            this.pausedIds = new Vector<>();
        }

        /**
         * Can be called when an upload of an item is completed.
         */
        private void onItemFinished(final Long itemId) {
            // Worked example: items 1, 2 and 3, where 1 is completed, 2 is paused and 3 is
            // aborted. After 3 is removed, pendingIds is empty, hasFailures is true because of the
            // paused id, and hasAborts is true, so onFinish(true, true) runs. If all three had
            // been completed, onComplete would run instead.
            Log.trace("ActionToPerformAfterUpload", () -> itemCompletedMessage(itemId));

            synchronized (lock) {
                // Don't perform any steps if the commit was already finished earlier.
                if (finished) {
                    return;
                }

                pendingIds.remove(itemId);

                if (pendingIds.isEmpty()) {
                    // Skipped ids are not counted here, so a batch whose only non-completed items
                    // were skipped still ends in onComplete.
                    boolean hasFailures = !failedIds.isEmpty() || !rejectedIds.isEmpty() || !pausedIds.isEmpty();
                    boolean hasAborts = !abortedIds.isEmpty();
                    if (hasFailures || hasAborts) {
                        onFinish(hasFailures, hasAborts);
                    } else {
                        onComplete();
                    }
                    finished = true;
                }
            }
        }

        /**
         * Can be called when an upload of an item fails.
         */
        public void onItemFailed(Long uploadId, int resultCode) {
            Log.trace("ActionToPerformAfterUpload", () -> itemFailedMessage(uploadId));
            // Result code 1004 goes to the skipped list, which does not count as a failure. Any
            // other code goes to the failed list.
            if (resultCode == 1004) {
                skippedIds.add(uploadId);
            } else {
                failedIds.add(uploadId);
            }
            onItemFinished(uploadId);
        }

        public void onItemSucceeded(Long uploadId, long uploadStatus) {
            Log.trace("ActionToPerformAfterUpload", () -> itemSucceededMessage(uploadId, uploadStatus));
            // Status 2 is recorded as completed, 7 as rejected, 5 as paused, and any other value
            // as aborted.
            if (uploadStatus == 2L) {
                completedIds.add(uploadId);
            } else if (uploadStatus == 7L) {
                rejectedIds.add(uploadId);
            } else if (uploadStatus == 5L) {
                pausedIds.add(uploadId);
            } else {
                abortedIds.add(uploadId);
            }
            onItemFinished(uploadId);
        }

        private boolean isPending(Long itemId) {
            return pendingIds.contains(itemId);
        }

        /**
         * Compares by reference, so the message must carry the very same SyncSource object as the
         * commit's container.
         */
        private boolean isSameSource(SyncSource source) {
            return container.getSyncSource() == source;
        }

        public boolean isActive() {
            synchronized (lock) {
                return !finished;
            }
        }

        /**
         * Called after all items have been processed and if any files failed or aborted
         */
        protected void onFinish(boolean hasFailures, boolean hasAborts) {
            Log.info("ActionToPerformAfterUpload", () -> commitAbortedMessage());
        }

        /**
         * Called after all items have been processed and all were completed successfully
         */
        protected abstract void onComplete();
    }

    /**
     * Used to create an associated PendingCommit inner class.
     *
     * @param container
     * @param itemIds array of selected item ids
     */
    public PendingCommit createCommit(RefreshablePlugin container, Vector<Long> itemIds, CommitListener listener) {
        // A null listener is allowed. The commit then still tracks items, but its completion
        // reports nothing.
        return new PendingCommit(container, itemIds) {
            @Override
            protected void onComplete() {
                if (null != listener) {
                    listener.onComplete();
                }
            }

            @Override
            protected void onFinish(boolean hasFailures, boolean hasAborts) {
                if (null != listener) {
                    listener.onFinish(hasFailures, hasAborts);
                }
            }
        };
    }

    /**
     * Adds dedicated upload item listener, adds the commit to the pending commits
     * and starts uploading the items that are not uploaded yet.
     *
     * @param commit pending PendingCommit for specified batch
     * @param explicit if upload is explicit or not
     */
    public void commit(final PendingCommit commit, final boolean explicit) {
        // Every call registers its own bus listener, so one upload message may reach several
        // listeners. The isPending check stops an item from being counted twice.
        PendingUpload upload = null;
        // Register an upload message listener for this commit.
        UploadMessageListener busListener = new UploadMessageListener();
        GlobalEventBus.register(UploadTaskMessage.class, busListener);
        busListeners.add(busListener);

        synchronized (pendingCommits) {
            pendingCommits.addElement(commit);

            RefreshablePlugin container = commit.container;
            ArrayList<StorageRecord> uploadEntries = new ArrayList<>();
            ArrayList<Long> uploadIds = new ArrayList<>();

            // An id whose record is missing from the active table is neither queued nor finished.
            // It stays in pendingIds, so the commit stays active until a message for it arrives.
            for (Long itemId : commit.itemIds) {
                StorageRecord record = MediaMetadataUtils.getItemByKey(itemId, container.getActiveTable());
                if (null != record) {
                    if (MediaMetadataUtils.isUploadedWithGuid(record)) {
                        Log.info("UploadAndNotifyTrigger", () -> alreadyUploadedMessage());
                        commit.onItemFinished(itemId);
                    } else {
                        Log.info("UploadAndNotifyTrigger", () -> buildStartMessage(itemId));
                        uploadEntries.add(record);
                        uploadIds.add(itemId);
                    }
                }
            }

            if (!uploadEntries.isEmpty()) {
                Set<PendingUpload> uploads = new HashSet<>();

                for (int i = 0; i < uploadEntries.size(); i++) {
                    StorageRecord record = uploadEntries.get(i);
                    try {
                        // An ItemIsOversizeException finishes the item without adding it to any
                        // outcome list, so for the final result it counts like a success.
                        upload = PendingUploadFactory.createManual(record, container.getId(), explicit);
                        uploads.add(upload);
                    } catch (ItemIsOversizeException e) {
                        Log.debug("UploadAndNotifyTrigger", () -> oversizeMessage());
                        // uploadIds and uploadEntries were filled in step, so index i gives this
                        // record's item id.
                        commit.onItemFinished(uploadIds.get(i));
                    }
                }

                // The set may be empty if every queued record was oversize.
                controller.getUploadManager().insertAll(uploads);
            }

            // A commit can already be finished here, for example when every item was uploaded
            // before. onComplete then ran inside this call, and the commit and its listener are
            // removed at once.
            if (!commit.isActive()) {
                pendingCommits.removeElement(commit);
                GlobalEventBus.unregister(UploadTaskMessage.class, busListener);
                busListeners.remove(busListener);
            }
        }
    }

    private static String alreadyUploadedMessage() {
        return "Item has been already uploaded";
    }

    private static String oversizeMessage() {
        return "Item will be skipped due to it's size";
    }

    private static String buildStartMessage(Long itemId) {
        return "Starting selective upload for item: " + itemId;
    }

    private static String itemCompletedMessage(Long uploadId) {
        return "itemUploadCompleted: " + uploadId;
    }

    private static String itemFailedMessage(Long uploadId) {
        return "itemUploadFailed: " + uploadId;
    }

    private static String itemSucceededMessage(Long uploadId, long uploadStatus) {
        return "itemUploadSucceeded itemId=" + uploadId + " uploadStatus=" + uploadStatus;
    }

    private static String commitAbortedMessage() {
        return "Commit aborted";
    }

    /**
     * Listens for event bus message related to selective upload and takes the right
     * action to trigger PendingCommit callback methods
     */
    private class UploadMessageListener implements BusListener {

        @Override
        public void onMessage(BusMessage message) {
            if (message instanceof UploadTaskMessage) {
                UploadTaskMessage uploadTask = (UploadTaskMessage) message;
                // Only task type 3 is handled. Other upload task messages are ignored.
                if (uploadTask.getTaskType() != 3) {
                    return;
                }

                // Get dedicated PendingCommit for the upload message and notify.
                Long itemId = uploadTask.getLocalId();
                // Holding the same lock as commit() means a message cannot be matched against a
                // commit whose items are still being queued.
                synchronized (pendingCommits) {
                    Iterator<PendingCommit> iterator = pendingCommits.iterator();
                    while (iterator.hasNext()) {
                        PendingCommit commit = iterator.next();
                        if (commit.isSameSource(uploadTask.getSyncItem()) &&
                        commit.isPending(itemId)) {
                            if (commit.isActive()) {
                                // -1 means no error
                                if (uploadTask.getResultCode() != -1) {
                                    commit.onItemFailed(itemId, uploadTask.getResultCode());
                                } else {
                                    // On success, the message's upload progress value is the
                                    // status that onItemSucceeded sorts into the outcome lists.
                                    commit.onItemSucceeded(itemId, uploadTask.getUploadProgress());
                                }
                            }

                            if (!commit.isActive()) {
                                // The commit is removed through the iterator, which avoids a
                                // ConcurrentModificationException while the loop continues.
                                iterator.remove();

                                // Deregister listening for upload events.
                                GlobalEventBus.unregister(UploadTaskMessage.class, this);
                                busListeners.remove(this);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public boolean isPersistent() {
            return false;
        }
    }

    /**
     * PendingCommit instances read this too, so it must be set before any commit is created.
     */
    protected Controller controller;

    public UploadTrigger(Controller controller) {
        this.controller = controller;
    }
}
