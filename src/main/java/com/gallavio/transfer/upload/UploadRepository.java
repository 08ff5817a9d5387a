/*
 * Declares the store of PendingUpload records that an implementation backs. It provides add,
 * update, remove and bulk-delete operations, lookup by item and refreshable id, counts, and
 * reactive streams of the queue. On top of the abstract members it adds has-checks over the
 * counts, a de-duplicated list stream and helpers that build flag arrays for createUpload.
 */
package com.gallavio.transfer.upload;

import io.reactivex.Flowable;

import java.util.List;

/**
 * Upload queue interface
 */
public abstract class UploadRepository {

    public abstract void addUpload(PendingUpload pendingUpload);

    public abstract void addUploads(Iterable<PendingUpload> toAdd);


    public abstract void updateUpload(PendingUpload pendingUpload);

    public abstract void removeUpload(PendingUpload pendingUpload);

    public abstract void removeUploads(Iterable<PendingUpload> pendingUploads);

    public abstract void deleteCompleted();

    public abstract void deleteFailed();

    public abstract void deleteInvalid();

    public abstract void deleteAll();

    public abstract void deleteNewUploads();

    public abstract PendingUpload findUpload(long itemId, int refreshableId);

    @Deprecated
    protected abstract Flowable<List<PendingUpload>> observeUploads();

    public abstract Flowable<Integer> observeCount();

    public abstract Flowable<Integer> observeCountByStatus(int status);

    /**
     * distinctUntilChanged drops a list equal to the previous one; since PendingUpload.equals
     * compares every field, a change to any flag of any item still emits.
     */
    public Flowable<List<PendingUpload>> pendingUploads() {
        return observeUploads().distinctUntilChanged();
    }

    public abstract Integer countNewUploads();

    public abstract Integer countFailedUploads();

    public abstract Integer countPausedUploads();

    public abstract Integer countCompletedUploads();

    /**
     * Each has-check is true only when its count is at least one.
     */
    public boolean hasNewUploads() {
        return countNewUploads() > 0;
    }

    public boolean hasFailedUploads() {
        return countFailedUploads() > 0;
    }

    public boolean hasPausedUploads() {
        return countPausedUploads() > 0;
    }

    public boolean hasCompletedUploads() {
        return countCompletedUploads() > 0;
    }

    public abstract PendingUpload createUpload(Boolean[] isForced, Boolean[] isManual);

    /**
     * Both slots of values are filled while the second argument is built, so isForced receives
     * {TRUE, FALSE} and isManual receives a separate array with the same {TRUE, FALSE}.
     */
    public PendingUpload createUploadWithBoth() {
        Boolean[] values = new Boolean[2];
        return createUpload(values, new Boolean[]{values[0] = Boolean.TRUE, values[1] = Boolean.FALSE});
    }

    /**
     * values ends as the one-element {TRUE}, and isManual receives {TRUE, FALSE}.
     */
    public PendingUpload createUploadTrueFirst() {
        Boolean[] values = new Boolean[1];
        return createUpload(values, new Boolean[]{values[0] = Boolean.TRUE, Boolean.FALSE});
    }

    /**
     * values ends as {TRUE, FALSE}, its second slot set inside the argument expression, while
     * isManual receives the one-element {FALSE}.
     */
    public PendingUpload createUploadFalseSecond() {
        Boolean[] values = new Boolean[2];
        values[0] = Boolean.TRUE;
        return createUpload(values, new Boolean[]{values[1] = Boolean.FALSE});
    }

}
