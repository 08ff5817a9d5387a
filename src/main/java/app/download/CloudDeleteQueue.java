/*
 * Wraps the PendingDownload DAO as a TransferSource, so the transfer code can pick, update and
 * remove queued downloads, and offers Rx streams of the table. One instance, built lazily, shares
 * a single DAO. getQueue turns every table change into a count, the next item's info and flag
 * states. Hooks for terms, email and blocking answer with nothing or false.
 */
package app.download;

import android.content.Context;

import app.sync.refresh.SourceRegistry;
import app.transfer.TransferPendingInfo;
import app.transfer.TransferSource;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.room.AppDatabase;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * Process-wide queue of pending downloads, kept in the PendingDownload table. Writes run on the
 * caller's thread.
 */
public class CloudDeleteQueue implements TransferSource<PendingDownload> {
    /**
     * Set once, under the class lock in getInstance, and never cleared.
     */
    private static CloudDeleteQueue instance;
    private final PendingDownloadDao dao;

    private CloudDeleteQueue(Context context) {
        dao = AppDatabase.getInstance(context).pendingDownloadDao();
    }

    public static synchronized CloudDeleteQueue getInstance(Context context) {
        if (instance == null) {
            // Stores the application context, so the singleton keeps no activity alive.
            instance = new CloudDeleteQueue(context.getApplicationContext());
        }
        return instance;
    }

    public void enqueue(PendingDownload item) {
        dao.insert(item);
    }

    public void enqueue(Iterable<PendingDownload> items) {
        dao.insertAll(items);
    }

    /**
     * Looks a row up by its item id together with the id of its source.
     */
    public PendingDownload find(long itemId, int refreshableId) {
        return dao.findByKey(itemId, refreshableId);
    }

    public void clearAll() {
        dao.deleteAll();
    }

    public Observable<List<PendingDownload>> observeItems() {
        // Returns the same stream as observeAll.
        return observeAll();
    }

    @Override
    public Observable<List<PendingDownload>> observeAll() {
        return dao.observeAll().toObservable();
    }

    @Override
    public PendingDownload getNext() {
        // getNext takes any row, while getNextForced and getNextNotLarge take only large or only
        // small rows. The caller chooses which one to use.
        return dao.findNextAny();
    }

    @Override
    public PendingDownload getNextForced() {
        return dao.findNextLargeItem();
    }

    @Override
    public PendingDownload getNextNotLarge() {
        return dao.findNextSmallItem();
    }

    @Override
    public void update(PendingDownload item) {
        dao.update(item);
    }

    @Override
    public void remove(PendingDownload item) {
        dao.delete(item);
    }

    @Override
    public void clearFailed() {
        dao.resetFailedFlags();
    }

    @Override
    public void clearServerFull() {
        dao.resetDeviceFullFlags();
    }

    /**
     * Downloads have no terms or email flags, so nothing blocks them.
     */
    @Override
    public void clearBlockingFlags() {
    }

    @Override
    public boolean hasBlockingUploads() {
        return false;
    }

    @Override
    public boolean hasFailedUploads() {
        // Answers from the failed flags stored on the download rows.
        return dao.hasFailedItems();
    }

    @Override
    public boolean isServerFull() {
        return dao.hasDeviceFullItems();
    }

    private ItemInfo nextDownloadStatus() {
        // Queries the DAO synchronously, so it has to run off the main thread. getQueue meets this
        // by mapping on the io scheduler.
        PendingDownload next = getNext();
        if (next != null) {
            SourceRegistry registry = Controller.getInstance().getConnector();
            // Resolves the row's source by its refreshable id through the controller's connector.
            // An empty queue yields ItemInfo.EMPTY.
            return ItemInfo.of(next.getItemId(), registry.getSourceById(next.getRefreshableId()));
        }
        return ItemInfo.EMPTY;
    }

    /**
     * Items count and next item for the download transfer view; a full device counts as blocked.
     */
    public Observable<TransferPendingInfo<ItemInfo>> getQueue() {
        // Each change to the table re-runs the size count and the DAO queries on an io thread. The
        // device-full and failed flags come from fresh queries, and the last two flags are always
        // false.
        return observeAll()
                .observeOn(Schedulers.io())
                .map(items -> new TransferPendingInfo<>(items.size(), nextDownloadStatus(),
                        dao.hasDeviceFullItems(), dao.hasFailedItems(), false, false));
    }
}
