/*
 * Saves the items of a collection to the device on a background thread once the bandwidth saver
 * allows the transfer. downloadItems hands a task to the bandwidth saver, and that task's
 * completion shows a toast and starts a DownloadThread. The thread registers the items with the
 * download monitor, downloads each one through an ItemDownloader and reports each result. The
 * ImageDownloader is shared by the thread and by per-item progress listeners, which are swapped in
 * before each download.
 */
package media;

import app.screen.ScreenView;
import com.gallavio.client.collection.ItemCollection;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ToastHelper;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.sapisync.source.util.ImageDownloader;
import com.gallavio.util.Progress;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Collection item downloader.
 */
public class CollectionDownloader {

    private final ImageDownloader fileHelper;

    private final DownloadMonitor downloadMonitor;

    private final BandwidthSaverController bandwidthSaver;

    /**
     * Default wiring uses the shared download monitor and the controller's bandwidth saver.
     */
    public CollectionDownloader() {
        this(new ImageDownloader(), DownloadMonitor.getInstance(), Controller.getInstance().getBandwidthSaver());
    }

    public CollectionDownloader(ImageDownloader fileHelper, DownloadMonitor downloadMonitor,
                         BandwidthSaverController bandwidthSaver) {
        this.fileHelper = fileHelper;
        this.downloadMonitor = downloadMonitor;
        this.bandwidthSaver = bandwidthSaver;
    }

    private void startDownload(final List<Integer> items, final ItemCollection collection) {
        showSavedToast();
        DownloadThread thread = new DownloadThread(items, collection, fileHelper, downloadMonitor);
        thread.start();
    }

    private void showSavedToast() {
        ToastHelper.showLocalizedToast("save_to_device_toast");
    }

    public void downloadItems(final List<Integer> items, final ItemCollection collection, ScreenView view) {
        // The task's isBandwidthAvailable always answers true, and complete starts the download
        // whatever the confirmedAfterWarning flag says.
        bandwidthSaver.requestTransfer(view, new BandwidthSaverController.BandwidthTask() {
            public void complete(boolean confirmedAfterWarning) {
                startDownload(items, collection);
            }

            public boolean isBandwidthAvailable(long actual) {
                return true;
            }
        }, true, false, false);
    }

    /**
     * Forwards byte counts from the downloader to the monitor as a Progress measured against the
     * length announced in onStart.
     */
    private static class ProgressListener implements ImageDownloader.Listener {

        final ItemId item;
        final DownloadMonitor downloadMonitor;
        long totalSize;

        public ProgressListener(DownloadMonitor downloadMonitor, ItemId item) {
            this.downloadMonitor = downloadMonitor;
            this.item = item;
        }

        public void onProgress(long bytes) {
            Progress progress = new Progress(bytes, totalSize);
            downloadMonitor.updateProgress(item, progress);
        }

        public void onStart(long length) {
            // Stored so that later onProgress calls can report against the full length; before
            // onStart it is 0.
            totalSize = length;
            downloadMonitor.markStopped(item);
        }

        public void onEnd(long length) {
        }

    }

    private static class DownloadThread extends Thread {

        final List<Integer> itemIds;
        final ImageDownloader fileHelper;
        final ItemCollection collection;
        final DownloadMonitor downloadMonitor;

        public DownloadThread(List<Integer> items, ItemCollection collection, ImageDownloader fileHelper,
                              DownloadMonitor downloadMonitor) {
            this.itemIds = items;
            this.collection = collection;
            this.fileHelper = fileHelper;
            this.downloadMonitor = downloadMonitor;
        }

        @Override
        public void run() {
            // First pass: skips items the monitor already shows as in progress or stopped, and
            // marks the rest in progress before any download starts, so a repeated request for the
            // same items is not downloaded twice.
            List<Integer> ids = new ArrayList<Integer>();
            for (Integer id: itemIds) {
                ItemId item = collection.getSource(id);
                if (downloadMonitor.isInProgress(item) || downloadMonitor.isStopped(item)) {
                    continue;
                }
                downloadMonitor.markInProgress(item);
                ids.add(id);
            }

            File file;
            MediaItem mediaItem;
            ItemDownloader downloader = new ItemDownloader(fileHelper);

            for (Integer itemId: ids) {
                final ItemId item = collection.getSource(itemId);
                ProgressListener listener = new ProgressListener(downloadMonitor, item);
                // The listener is replaced for each item so that progress goes to the item being
                // downloaded.
                fileHelper.setListener(listener);

                file = null;
                try {
                    mediaItem = collection.getThumbnail(itemId);
                    if (mediaItem != null) {
                        file = downloader.download(mediaItem);
                    }
                } finally {
                    // Runs even when getThumbnail or download throws or no thumbnail exists, in
                    // which case the item is reported with a null file.
                    downloadMonitor.notifyCompleted(item, file);
                }
            }
        }
    }
}
