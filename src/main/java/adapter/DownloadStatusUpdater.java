/*
 * Keeps one collection row's download mark in step with the download monitor. Registering on the
 * global bus in the constructor means every downloads-status-changed message recomputes the mark
 * from the monitor for the item the holder currently shows.
 */
package adapter;

import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.bus.BusMessage;

import media.ItemId;

import eventbus.BusListener;
import eventbus.GlobalEventBus;

public class DownloadStatusUpdater implements BusListener {

    private final DownloadMonitor monitor;
    private final CollectionAdapter.CollectionViewHolder holder;

    public DownloadStatusUpdater(CollectionAdapter.CollectionViewHolder holder) {
        this.holder = holder;
        this.monitor = DownloadMonitor.getInstance();
        GlobalEventBus.register(DownloadMonitor.DownloadsStatusChangedMessage.class, this);
    }

    @Override
    public void onMessage(BusMessage msg) {
        refreshStatus();
    }

    public void refreshStatus() {
        ItemId itemId = holder.getInfoSink();
        // With no item bound there is nothing to mark, and the view is left untouched.
        if (itemId != null) {
            ThumbnailView.DownloadMarkStatus status = ThumbnailView.DownloadMarkStatus.NONE;
            // The stopped check comes first, so an item that the monitor reports as both stopped
            // and in progress takes the first branch's status.
            if (monitor.isStopped(itemId)) {
                status = ThumbnailView.DownloadMarkStatus.DOWNLOADING;
            } else if (monitor.isInProgress(itemId)) {
                status = ThumbnailView.DownloadMarkStatus.SCHEDULED_FOR_DOWNLOAD;
            }
            holder.getThumbnailView().setMarkStatus(status);
        }
    }

    @Override
    public boolean isPersistent() {
        return false;
    }
}
