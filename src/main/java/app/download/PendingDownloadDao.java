/*
 * Declares the pending-download store: abstract writes, a keyed lookup, flag counts and resets,
 * and a filtered next-item query, with concrete helpers layered on the counts and on findNext.
 */
package app.download;

import io.reactivex.Flowable;
import java.util.List;

public abstract class PendingDownloadDao {
    public abstract void delete(PendingDownload pendingDownload);

    public abstract void insert(PendingDownload pendingDownload);

    public abstract void insertAll(Iterable<PendingDownload> pendingDownloads);

    public abstract void update(PendingDownload pendingDownload);

    public abstract void deleteAll();

    public abstract void deleteMultiple(Iterable<PendingDownload> pendingDownloads);

    /**
     * True when countFailed reports at least one row; hasDeviceFullItems does the same with
     * countDeviceFull.
     */
    public boolean hasFailedItems() {
        return countFailed().intValue() > 0;
    }

    public boolean hasDeviceFullItems() {
        return countDeviceFull().intValue() > 0;
    }

    public abstract void resetDeviceFullFlags();

    public abstract void resetFailedFlags();

    public abstract PendingDownload findByKey(long itemId, int refreshableId);

    /**
     * Drops an emission when the new list equals the previous one element by element, using
     * PendingDownload.equals, so a write that changes nothing visible in the rows does not reach
     * subscribers.
     */
    public Flowable<List<PendingDownload>> observeAll() {
        return queryAllObservable().distinctUntilChanged();
    }

    @Deprecated
    protected abstract Flowable<List<PendingDownload>> queryAllObservable();

    /**
     * Passing both values in each list leaves is_failed as the only filter on the row.
     */
    public PendingDownload findNextAny() {
        return findNext(new Boolean[]{Boolean.TRUE, Boolean.FALSE}, new Boolean[]{Boolean.TRUE, Boolean.FALSE});
    }

    public PendingDownload findNextLargeItem() {
        return findNext(new Boolean[]{Boolean.TRUE}, new Boolean[]{Boolean.TRUE, Boolean.FALSE});
    }

    /**
     * Accepts either forced value but only rows whose large-item flag is false.
     */
    public PendingDownload findNextSmallItem() {
        return findNext(new Boolean[]{Boolean.TRUE, Boolean.FALSE}, new Boolean[]{Boolean.FALSE});
    }

    public abstract Integer countDeviceFull();

    public abstract Integer countFailed();

    // Next non-failed download whose forced and large-item flags are among the given values
    public abstract PendingDownload findNext(Boolean[] forcedStatus, Boolean[] isLargeItem);
}
