/*
 * Runs one item download as a transfer step and reports it to the shared DownloadMonitor. execute
 * looks up the item's stored size, builds a Task, posts the start, runs the task, then posts the
 * end and maps the task's error code onto a TransferResult. The interrupt Maybe is subscribed only
 * while the task runs; any emitted value cancels the task, and an error from it is ignored. Task
 * reports each received byte count as progress against that size.
 */
package app.download;

import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.transfer.TransferResult;
import com.gallavio.util.Progress;

import io.reactivex.Maybe;
import io.reactivex.disposables.Disposable;

import mediametadata.ItemLookup;

import transfer.InfoListener;

/**
 * Downloads one queued cloud item into its directory, reporting start, progress and end to the
 * DownloadMonitor. The interrupt condition cancels the running download.
 */
public class DownloadItem implements InfoListener {

    private final Long itemId;
    private final String remoteUrl;
    private final String name;
    private final String directory;
    private final String uri;
    private final Table table;
    private final RefreshablePlugin plugin;
    private final Maybe<Boolean> interruptCondition;

    public DownloadItem(Long itemId, String remoteUrl, String name, String directory, String uri,
                        Table table, RefreshablePlugin plugin, Maybe<Boolean> interruptCondition) {
        this.itemId = itemId;
        this.remoteUrl = remoteUrl;
        this.name = name;
        this.directory = directory;
        this.uri = uri;
        this.table = table;
        this.plugin = plugin;
        this.interruptCondition = interruptCondition;
    }

    @Override
    public TransferResult execute() {
        StorageRecord item = ItemLookup.getItemByKey(itemId, table);
        // A missing record gives a size of 0, which Progress then receives as the total.
        long size = item != null ? item.getLong(item.getColumnIndex("size"), 0L) : 0L;
        Task task = new Task(size);
        task.setSyncSource(plugin.getSyncSource());
        DownloadMonitor monitor = DownloadMonitor.getInstance();
        monitor.postStart(itemId, plugin);
        Disposable interrupt = interruptCondition.subscribe(stop -> task.cancel(), error -> { });
        try {
            task.execute();
        } finally {
            // Disposing in finally keeps a late interrupt from cancelling a finished task, and the
            // end is posted even when execute throws.
            interrupt.dispose();
            monitor.postDownloadEnd(itemId, plugin);
        }
        // Read only after the run has ended; -1 maps to SUCCESS, and any code outside the four
        // listed, such as 1005, maps to FAILED.
        switch (task.getErrorCode()) {
            case -1:
                return TransferResult.SUCCESS;
            case 1004:
                return TransferResult.INTERRUPTED;
            case 1008:
                return TransferResult.STORAGE_FULL;
            case 1006:
                return TransferResult.NOT_RECOVERABLE_ERROR;
            default:
                return TransferResult.FAILED;
        }
    }

    /**
     * The item download; the temporary file is written next to the final one.
     */
    private class Task extends ItemDownloadTask {
        private final long size;

        Task(long size) {
            // Passes directory for two parameters; uri is not passed here and is read only by
            // toString.
            super(DownloadItem.this.remoteUrl, name, DownloadItem.this.itemId, directory, directory, DownloadItem.this.table);
            this.size = size;
        }

        int getErrorCode() {
            return errorCode;
        }

        @Override
        public void onBytesReceived(long totalAmount) {
            DownloadMonitor.getInstance().postProgress(itemId, plugin, new Progress(totalAmount, size));
        }
    }

    @Override
    public String toString() {
        return "DownloadItem(" + itemId + ", " + name + " -> " + directory + (uri != null ? ", " + uri : "") + ")";
    }
}
