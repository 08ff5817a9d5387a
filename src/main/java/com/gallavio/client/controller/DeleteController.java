/*
 * Asks the user to confirm removing a set of item ids and then starts their deletion.
 * promptDeletion starts a DeletionPromptThread whose run, on that new thread, classifies every id
 * by looking up its record in the source's active table. It shows a cancellable wait dialog for
 * large sets, then opens a two-button dialog whose title, message and labels depend on those
 * counts. Confirming hands all ids to DeleteItemsHandler, calls the caller's onFinished and shows
 * success toasts.
 */
package com.gallavio.client.controller;

import app.mediametadata.MediaMetadataUtils;
import app.platform.ServiceLocator;
import app.screen.ScreenNavigator;
import app.screen.ScreenView;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.platform.DialogManager;
import com.gallavio.util.LogUtils;

import messages.MessageLookup;

import java.util.Vector;

public class DeleteController {

    /**
     * Ids of the items to delete; the counts, the wait-dialog threshold and the delete wording all
     * read its size.
     */
    private final Vector<Long> items;
    private final RefreshablePlugin source;
    private final ScreenView screen;
    private final Controller controller;
    private final ScreenNavigator navigator;
    private final MessageLookup stringProvider;
    private final DialogManager dialogs;

    @Deprecated
    public DeleteController(Vector<Long> items, RefreshablePlugin source, ScreenView screen, Controller controller) {
        // Delegates with the dialog manager from ServiceLocator.
        this(items, source, screen, controller, ServiceLocator.getDialogManager());
    }

    public DeleteController(Vector<Long> items,
                            RefreshablePlugin source,
                            ScreenView screen,
                            Controller controller,
                            DialogManager dialogs) {
        this.items = items;
        this.source = source;
        this.screen = screen;
        this.controller = controller;
        // Navigation, toasts and the connection check go through the sync manager; strings come
        // from the source manager.
        this.navigator = controller.getSyncManager();
        this.stringProvider = controller.getSourceManager();
        this.dialogs = dialogs;
    }



    /**
     * Counts ids whose record exists in the source's active table and for which isLocalOnly is
     * true; ids with no record are skipped.
     */
    private int countSyncable(Vector<Long> items) {

        int cnt = 0 ;
        for(Long id : items) {
            StorageRecord r = MediaMetadataUtils.getItemByKey(id, source
                    .getActiveTable());
            if (r != null) {
                boolean isTrash = MediaMetadataUtils.isLocalOnly(r);
                if (isTrash) {
                    cnt++;
                }
            }
        }
        return cnt;
    }

    /**
     * Counts ids whose record exists in the active table and has been uploaded with a guid, as
     * isUploadedWithGuid reports.
     */
    private int countInTrash(Vector<Long> items) {
        int cnt = 0;
        for(Long id : items) {
            StorageRecord r = MediaMetadataUtils.getItemByKey(id, source
                    .getActiveTable());
            if (r != null) {
                boolean isSyncable = MediaMetadataUtils.isUploadedWithGuid(r);
                if (isSyncable) {
                    cnt++;
                }
            }
        }
        return cnt;
    }

    private class DeletionPromptThread extends Thread {
        private Runnable onFinished;
        /**
         * Volatile so that a cancel set from the wait dialog's action on another thread is seen by
         * run.
         */
        private volatile boolean cancelled = false;

        @Override
        public void run() {

            if (screen == null) {
                LogUtils.warn("DeleteDialogController", DeletionPromptThread::nullScreenMessage);
                return;
            }
            // Show the wait dialog
            int handle = -1;
            // The cancellable wait dialog only appears for more than 100 items; otherwise handle
            // stays -1 and nothing is closed later.
            if (items.size() > 100) {
                handle = navigator.showDialogWithAction(
                        screen,
                        stringProvider.getString("message_please_wait"),
                        this::cancel);
            }

            int inTrashCount = countInTrash(items);
            int syncableCount = countSyncable(items);


            // After a cancel the counts are still computed, but no prompt is shown and onFinished
            // never runs.
            if (!cancelled) {

                if (handle >= 0) {
                    navigator.closeProgressDialog(screen, handle);
                }

                // Example: 150 ids with 149 counted by countInTrash picks the delete wording with
                // 150. The trash wording with the expiry in days is kept only when every id is
                // counted. Ids with no record are never counted, so they also force the delete
                // wording.
                boolean inTrash = inTrashCount < items.size();

                String title = stringProvider.getString("open_item_trash_title");
                String message = stringProvider.getIndexedMessage(
                        "item_trash_expire_message",
                        (int) controller.getSystemInformation().getTrashExpireTimeInDays()
                );
                String confirmLabel = stringProvider.getString("open_item_trash_confirm");
                String cancelLabel = stringProvider.getString("open_item_trash_cancel");

                if (inTrash) {
                    /* Not every item can be moved to the trash, so a delete is offered instead. */
                    title = stringProvider.getString("open_item_delete_title");
                    message = stringProvider.getIndexedMessage(
                            "open_item_delete_message",
                            items.size());
                    cancelLabel = stringProvider.getString("cancel_button");
                    confirmLabel = stringProvider.getString("open_item_local_delete_confirm");
                }

                Runnable onConfirm = () -> confirmAction(inTrashCount, syncableCount);
                // Cancelling the prompt only logs; onFinished is not called.
                Runnable onCancel = DeletionPromptThread::logCancelled;
                dialogs.showTwoButtonDialog(screen, title, message, confirmLabel, onConfirm, cancelLabel, onCancel);
            }
        }

        private static String nullScreenMessage() {
            return "HandlePromptDeletionThread called with null screen! Nothing to do here.";
        }

        private void confirmAction(int inTrashCount, int syncableCount){
            LogUtils.info("DeleteDialogController", DeletionPromptThread::confirmedMessage);
            // When countInTrash was non-zero and isConnectedOrShowMessage returns false, nothing is deleted
            // and onFinished is not called.
            if (inTrashCount > 0 && !navigator.isConnectedOrShowMessage(screen, stringProvider.getString("no_connection_toast"))) {
                return;
            }
            DeleteItemsHandler itemsHandler = new DeleteItemsHandler(source, controller);
            // onFinished runs right after deleteItemsAsync returns, and the toasts report the
            // precomputed counts rather than results of the deletion.
            itemsHandler.deleteItemsAsync(items);
            if (onFinished != null) {
                onFinished.run();
            }
            if (inTrashCount > 0) {
                String message = stringProvider.getIndexedMessage("open_item_trash_success", inTrashCount);
                navigator.showToast(screen, message);
            }
            // Both toasts can appear for one confirmation when both counts are non-zero.
            if (syncableCount > 0) {
                String message = stringProvider.getIndexedMessage("open_item_delete_success", syncableCount);
                navigator.showToast(screen, message);
            }
        }

        private static String confirmedMessage() {
            return "DELETE/TRASH confirmed";
        }

        private void cancel() {
            cancelled = true;
        }

        private static void logCancelled() {
            LogUtils.info("DeleteDialogController", DeletionPromptThread::cancelledMessage);
        }

        private static String cancelledMessage() {
            return "DELETE/TRASH cancelled";
        }

        private DeletionPromptThread(Runnable onFinished) {
            super();
            this.onFinished = onFinished;
        }
    }

    public void promptDeletion(Runnable onFinished) {
        // Each call starts a separate thread, so overlapping calls prompt independently.
        new DeletionPromptThread(onFinished).start();
    }

}
