package app.transfer;

import io.reactivex.Observable;

import java.util.List;

/**
 * A persistent queue of transfer entries (pending uploads or downloads).
 */
public interface TransferSource<S extends UploadState> {

    Observable<List<S>> observeAll();

    /** Next entry that may go on any network. */
    S getNext();

    /** Next forced entry, for networks the user's constraint doesn't allow. */
    S getNextForced();

    /** Next entry that isn't a large item. */
    S getNextNotLarge();

    void update(S item);

    void remove(S item);

    void clearFailed();

    void clearServerFull();

    void clearBlockingFlags();

    boolean hasFailedUploads();

    boolean hasBlockingUploads();

    boolean isServerFull();

    default boolean hasPending() {
        return getNext() != null;
    }

    /**
     * Called when storage may have been freed: entries that stopped on a full server become
     * pending again.
     */
    default void refresh() {
        clearServerFull();
    }

    /**
     * Before a retry: failed entries become pending again.
     */
    default void prepareRun() {
        clearFailed();
    }

    /**
     * Runs the retry: the queue change wakes the transfer controller, which starts the work.
     */
    default void execute() {
        refresh();
    }
}
