/*
 * Saves items of one data source to the device in several steps. saveItems asks for confirmation
 * for ten or more ids. A DownloadThread then drops items whose local file already exists and
 * records the largest size among the rest. After the bandwidth choice the remaining ids go into
 * the pending field, and either the save-to screen opens (later calling handleFile with the chosen
 * file) or saveToDevice runs at once with a null path. saveToDevice queues one paused download per
 * item and watches download events to run the cancellation callback once all of them have ended.
 */
package com.gallavio.client.controller;

import app.download.CloudDeleteQueue;
import app.download.PendingDownloadFactory;
import app.mediametadata.MediaMetadataUtils;
import app.screen.FileHandler;
import app.screen.ScreenNavigator;
import app.screen.ScreenView;
import app.sync.refresh.RefreshablePlugin;
import common.Optional;

import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.transfer.TransferEvent;
import com.gallavio.util.LogUtils;
import com.gallavio.util.RxUtils;

import messages.MessageLookup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This class offers the method to save items from a data source to the
 * device. Items that were already saved are skipped. The necessary logic to
 * run the various actions is implemented in this class.
 */
public class SaveItemsHandler implements FileHandler{

    private final ScreenNavigator navigator;

    /**
     * Localized messages
     */
    private final MessageLookup resources;
    
    private final RefreshablePlugin dataSource;

    private final Table table;

    /**
     * Set by the bandwidth answer and read later by saveToDevice and removeCompletedItem; a newer
     * request replaces it.
     */
    private PendingDownload pending;

    /**
     * Groups the ids that still need saving with their source and the caller's callbacks, which
     * are wrapped so absent callbacks are skipped.
     */
    private static class PendingDownload {
        public final Vector<Long> itemIds;
        public final RefreshablePlugin dataSource;
        public final Optional<Runnable> completion;
        public final Optional<Runnable> cancellation;

        public PendingDownload(Vector<Long> itemIds, RefreshablePlugin dataSource,
            Runnable completion, Runnable cancellation) {
            this.itemIds = itemIds;
            this.dataSource = dataSource;
            this.completion = Optional.ofNullable(completion);
            this.cancellation = Optional.ofNullable(cancellation);
        }
    }
    private final Controller controller;

    public SaveItemsHandler(RefreshablePlugin dataSource, Controller controller) {
        this.dataSource = dataSource;
        this.table = dataSource.getActiveTable();
        this.resources = controller.getSourceManager();
        this.navigator = controller.getSyncManager();
        this.controller = controller;
    }

    private long getItemSize(StorageRecord item) {
        // Unknown sizes become Long.MAX_VALUE so they dominate the largest-size comparison in the
        // download thread.
        if(MediaMetadataUtils.isSizeUnknown(item)) {
            // Items without a known size are treated as the largest possible
            return Long.MAX_VALUE;
        } else {
            return item.getLong(item.getFieldIndex("size"));
        }
    }

    /**
     * We call this method to launch a new thread to save items to file.
     * We use a new thread since we need to check each item for existence, and this
     * could be a long operation
     */
    private void startDownloadThread(Vector<Long> ids, boolean bsNeeded, ScreenView screen, Runnable completion, Runnable cancellation, boolean autoSave, boolean wifiSave){
        DownloadThread thread = new DownloadThread(ids, bsNeeded, screen, completion, cancellation, autoSave, wifiSave);
        thread.start();
    }

    private void openSaveScreen(ScreenView screen, boolean wifiSave) {
        Map<String, Object> bundle = new HashMap<String, Object>();
        bundle.put("REFRESHABLE_PLUGIN_ID_PARAM", dataSource.getId());
        bundle.put("PARAM_BWS_FORCED", wifiSave);
        navigator.showScreenWithArgs(Controller.ScreenID.SAVE_TO_SCREEN_ID, screen, bundle);
    }

    private List<Long> removeCompletedItem(List<Long> ids,
        TransferEvent<ItemInfo> item) {
        boolean isCompleted = item.getType().equals(TransferEvent.Type.END);
        boolean isCorrectRefreshablePlugin = item.getItemInfo().refreshablePlugin.equals(pending.dataSource);

        // Only END events for the pending data source remove an id. The accumulator list is
        // mutated in place and returned, so scan keeps passing the same list.
        if(isCompleted && isCorrectRefreshablePlugin) ids.remove(item.getItemInfo().itemId);

        return ids;
    }

    private void showSavedToast(ScreenView screen){
        if(screen != null) {
            String message = resources.getString("save_to_device_toast");
            navigator.showToast(screen, message);
        }
    }


    /**
     * Starts the download of the pending items to the given path.
     */
    private void saveToDevice(String item_path, ScreenView screen, boolean wifiSave, boolean wifiAutoSave) {
        // Without a prior bandwidth answer there is nothing to download, so only a warning is
        // logged.
        if (pending == null) {
            LogUtils.warn("SaveItemsHandler", () -> getNoInfoMessage());
            return;
        }

        showSavedToast(screen);

        // The completion callback runs as soon as the save starts, before any download is queued.
        pending.completion.ifPresent(Runnable::run);

        // A copy is tracked so that removing finished ids does not change pending.itemIds, which
        // the loop below still reads.
        List<Long> ids = new ArrayList<>(this.pending.itemIds);
        final PendingDownload request = this.pending;
        
        // With ids [5,7], an END for 5 leaves [7] and an END for 7 leaves [], which passes the
        // filter. firstElement then stops after running the cancellation callback once. The
        // request captured above keeps that callback even if pending is replaced later.
        DownloadMonitor.getInstance().getEventStream().scan(ids,
            (acc, event) -> removeCompletedItem(acc, event))
            .filter(List::isEmpty)
            .firstElement()
            .subscribe(list -> request.cancellation.ifPresent(Runnable::run), RxUtils.LOG_ERROR);


        List<app.download.PendingDownload> pendingDownloads = new ArrayList<>();
        for (Long itemId : this.pending.itemIds) {
            pendingDownloads.add(PendingDownloadFactory.createWithPause(MediaMetadataUtils.getItemByKey(itemId, dataSource.getActiveTable()), dataSource.getId(), wifiSave, item_path, wifiAutoSave));
        }

        CloudDeleteQueue eb = controller.getEventBus();
        // When the controller returns no queue, the downloads are built but not queued.
        if (eb != null) {
            eb.enqueue(pendingDownloads);
        }
    }

    @Override
    public void handleFile(File file, ScreenView screen, boolean wifiSave) {
        // A null file is ignored, and a file chosen here is always saved with wifiAutoSave false.
        if(file != null) {
            saveToDevice(file.getPath(), screen, wifiSave, false);
        }
    }

    public void saveItems(Vector<Long> ids, boolean bsNeeded, ScreenView screen, Runnable completion, Runnable cancellation, boolean autoSave, boolean wifiSave){
        LogUtils.info("SaveItemsHandler", () -> getSaveItemsMessage());
        Runnable runnable = () -> startDownloadThread(ids, bsNeeded, screen, completion, cancellation, autoSave, wifiSave);
    
        // Ten or more ids need confirmation: OK starts the thread, and cancel starts nothing.
        if(ids.size() >= 10){
            navigator.showThreeButtonDialog(screen,
                resources.getIndexedMessage("download_confirmation_message", dataSource.getName(), ids.size()),
                runnable, resources.getString("dialog_ok"), null, resources.getString("dialog_cancel"), 0L);
        } else{
            runnable.run();
        }
    }

    public void saveItemsSimple(Vector<Long> ids, boolean bsNeeded, ScreenView screen, boolean autoSave){
        saveItems(ids, bsNeeded, screen, null, null, autoSave, false);
    }

    private class DownloadThread extends Thread {

        private volatile boolean cancelled = false;
        private final Vector<Long> ids;
        private final boolean bandwidthSaver;
        private final ScreenView screen;
        private final Runnable onDone;
        private final Runnable onCancel;
        private final boolean autoAccept;
        private final boolean forceRefresh;

        public DownloadThread(Vector<Long> ids, boolean bandwidthSaver, ScreenView screen, Runnable onDone, Runnable onCancel, boolean autoAccept, boolean forceRefresh) {
            this.ids = ids;
            this.bandwidthSaver = bandwidthSaver;
            this.screen = screen;
            this.onDone = onDone;
            this.onCancel = onCancel;
            this.autoAccept = autoAccept;
            this.forceRefresh = forceRefresh;
        }

        private void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            final Vector<Long> available = new Vector<>();

            int id = -1;
            // The wait dialog appears only for more than 100 ids, and its cancel action sets the
            // cancelled flag.
            if (ids.size() > 100) {
                id = navigator.showDialogWithAction(screen, resources.getString("message_please_wait"), () -> cancel());
            }
            long requiredSize = 0;

            for (Long itemId : ids) {
                StorageRecord item = MediaMetadataUtils.getItemByKey(itemId, table);
                // Ids no longer in the table are skipped silently.
                if (item == null) continue;

                String path = item.getString(table.getColumnIndex("item_path"));

                // Only items without an existing local file are kept. requiredSize ends as the
                // largest of their sizes: sizes 3 and 8 give 8, and any unknown size gives
                // Long.MAX_VALUE.
                if(!controller.getUtils().isExistingLocalFile(path)){
                    available.add(itemId);

                    long size = getItemSize(item);

                    if (size > requiredSize) {
                        requiredSize = size;
                    }
                }
            }
            // Cancellation is checked only after the whole scan. A cancelled run leaves its wait
            // dialog open and shows nothing.
            if (cancelled) return;

            if (id >= 0) navigator.closeProgressDialog(screen, id);
    
            if (available.isEmpty()) {
                LogUtils.debug("SaveItemsHandler", () -> getAlreadyDownloadedMessage());
                navigator.showToast(screen, resources.getString("option_download_selected_with_no_could_item"));
            } else {
                final long _requiredSize = requiredSize;
                BandwidthSaverController.BandwidthTaskWithChoice bandwidthTask = new BandwidthSaverController.BandwidthTaskWithChoice() {

                    @Override
                    public boolean isBandwidthAvailable(long maxSupportedSize) {
                        // Compares the largest required size with the given limit; for example, 8
                        // against a limit of 5 returns true.
                        return _requiredSize > maxSupportedSize;
                    }

                    @Override
                    public void complete(boolean wifiSave) {
                        // Delegates with wifiAutoSave set to false.
                        answer(wifiSave, false);
                    }

                    @Override
                    public void answer(boolean wifiSave, boolean wifiAutoSave) {
                        // Replaces any earlier pending request, so saveToDevice and
                        // removeCompletedItem use only the latest answer.
                        pending = new PendingDownload(available, dataSource, onDone, onCancel);
                        
                        // Without bandwidth saver the user picks a destination on the save-to
                        // screen; with it the save starts at once with a null path.
                        if(!bandwidthSaver) {
                            openSaveScreen(screen, wifiSave);
                        } else {
                            saveToDevice(null, screen, wifiSave, wifiAutoSave);
                        }
                    }
                };
    
                // Auto-accept skips the bandwidth prompt and answers with wifiSave true and the
                // forceRefresh flag as wifiAutoSave.
                if (autoAccept) {
                    bandwidthTask.answer(true, forceRefresh);
                } else {
    
                    controller.getBandwidthSaver().requestTransfer(screen, bandwidthTask, true, false, false);
                }
    
            }
        }

        private static String getAlreadyDownloadedMessage() {
            return "All items have been already downloaded";
        }
    }

    private static String getSaveItemsMessage() {
        return "saveItems";
    }

    private static String getNoInfoMessage() {
        return "No information to trigger download";
    }

}
