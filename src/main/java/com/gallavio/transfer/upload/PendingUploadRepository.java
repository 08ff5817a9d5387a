/*
 * Single app-wide access point to the pending-upload table, adapting the UploadRepository DAO to
 * the TransferSource interface. Each method forwards to one DAO call, often under a different
 * name, so the DAO method chosen decides the behaviour. For example, insert runs removeUpload,
 * which in PendingUploadDaoImpl is an INSERT OR REPLACE, and remove runs addUpload, which deletes.
 * observeQueueStatus turns each emission from the table into a TransferPendingInfo snapshot
 * computed on a background scheduler.
 */
package com.gallavio.transfer.upload;

import android.content.Context;

import app.sync.refresh.SourceRegistry;
import app.transfer.TransferPendingInfo;
import app.transfer.TransferSource;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.room.AppDatabase;

import io.reactivex.Observable;

import java.util.List;

import schedulers.AppSchedulers;

public class PendingUploadRepository implements TransferSource<PendingUpload> {
    private static PendingUploadRepository instance;
    private final UploadRepository dao;

    private PendingUploadRepository(Context context) {
        AppDatabase db = AppDatabase.getInstance(context);
        dao = db.pendingUploadDao();
    }

    /**
     * synchronized so that concurrent first calls build only one instance. Only the application
     * context is passed on, so the singleton never holds a shorter-lived context.
     */
    public static synchronized PendingUploadRepository getInstance(Context context) {
        if (instance == null) {
            instance = new PendingUploadRepository(context.getApplicationContext());
        }
        return instance;
    }

    private ItemInfo nextUploadStatus() {
        PendingUpload nextUpload = getNext();
        if (nextUpload != null) {
            SourceRegistry registry = Controller.getInstance().getConnector();
            return ItemInfo.of(nextUpload.getItemId(),
                    registry.getSourceById(nextUpload.getRefreshableId()));
        }
        // ItemInfo.EMPTY stands for an empty queue, so callers always get a non-null value.
        return ItemInfo.EMPTY;
    }

    private TransferPendingInfo<ItemInfo> createQueueStatus(List<PendingUpload> items) {
        // The count comes from the emitted list, while the next upload and the four flags come
        // from fresh DAO calls made when this runs. Those values may therefore reflect writes made
        // after the list was read.
        return new TransferPendingInfo<>(
                items.size(),
                nextUploadStatus(),
                dao.hasPausedUploads(),
                dao.hasNewUploads(),
                dao.hasCompletedUploads(),
                dao.hasFailedUploads());
    }

    public void insert(PendingUpload item) {
        dao.removeUpload(item);
    }

    public void insertAll(Iterable<PendingUpload> items) {
        dao.removeUploads(items);
    }

    @Override
    public void update(PendingUpload item) {
        dao.updateUpload(item);
    }

    @Override
    public void clearFailed() {
        // deleteCompleted resets is_failed on every row and keeps the rows.
        dao.deleteCompleted();
    }

    @Override
    public boolean hasBlockingUploads() {
        return dao.hasCompletedUploads() || dao.hasFailedUploads();
    }

    @Override
    public boolean hasFailedUploads() {
        return dao.hasNewUploads();
    }

    @Override
    public void clearBlockingFlags() {
        // deleteFailed resets is_mandatory_email_not_set and deleteNewUploads resets
        // is_terms_and_condition_not_accepted, each in its own transaction. If the second one
        // fails, the first stays committed.
        dao.deleteFailed();
        dao.deleteNewUploads();
    }

    @Override
    public Observable<List<PendingUpload>> observeAll() {
        return dao.pendingUploads().toObservable();
    }

    @Override
    public void clearServerFull() {
        // deleteInvalid resets is_server_full on every row.
        dao.deleteInvalid();
    }

    @Override
    public boolean isServerFull() {
        return dao.hasPausedUploads();
    }

    @Override
    public void remove(PendingUpload item) {
        // addUpload deletes the row that matches the item's item_id and refreshable_id.
        dao.addUpload(item);
    }

    @Override
    public PendingUpload getNext() {
        return dao.createUploadWithBoth();
    }

    @Override
    public PendingUpload getNextForced() {
        return dao.createUploadTrueFirst();
    }

    @Override
    public PendingUpload getNextNotLarge() {
        return dao.createUploadFalseSecond();
    }

    public boolean exists(long uploadId, int refreshableId) {
        // Reads a whole row just to test whether it is present.
        return dao.findUpload(uploadId, refreshableId) != null;
    }

    public void clearAll() {
        dao.deleteAll();
    }

    public void removeAll(Iterable<PendingUpload> uploads) {
        // addUploads deletes the given uploads in one transaction.
        dao.addUploads(uploads);
    }

    public PendingUpload find(long uploadId, int refreshableId) {
        return dao.findUpload(uploadId, refreshableId);
    }

    public Observable<Integer> observeFailedCount() {
        // observeCount counts every row in the table. distinctUntilChanged drops re-emissions
        // where a write left the count unchanged.
        return dao.observeCount().toObservable().distinctUntilChanged();
    }

    public Observable<Integer> observeCountForRefreshable(int refreshableId) {
        return dao.observeCountByStatus(refreshableId).toObservable().distinctUntilChanged();
    }

    public Observable<TransferPendingInfo<ItemInfo>> observeQueueStatus() {
        // observeOn moves createQueueStatus, and the DAO calls it makes, off the thread that
        // delivers table changes.
        return observeAll()
                .observeOn(AppSchedulers.background())
                .map(this::createQueueStatus);
    }
}
