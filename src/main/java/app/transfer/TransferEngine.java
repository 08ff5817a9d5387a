package app.transfer;

import app.connectivity.NetworkStatusObserver;
import app.network.NetworkSetupRunner;

import com.gallavio.transfer.TransferResult;
import com.gallavio.util.Log;

import java.util.concurrent.TimeUnit;

import transfer.InfoListener;
import transfer.RetryScheduler;
import transfer.TransferJob;

/**
 * Runs the queue of a TransferSource: takes the next entry allowed on the current network, turns
 * it into its transfer task, runs it, and updates the queue with the result, until nothing is
 * left, the transfer is interrupted or the storage is full.
 */
public class TransferEngine<L extends InfoListener, S extends UploadState> implements TransferJob<L, S> {

    /** Minutes to wait before failed entries are tried again. */
    private static final int RETRY_DELAY_MINUTES = 15;

    private final ItemConverter<L, S> itemConverter;
    private final TransferSource<S> source;
    private final NetworkStatusObserver networkStatusObserver;
    private final NetworkSetupRunner networkSetupRunner;
    private final RetryScheduler retryScheduler;
    private final String logTag;

    public TransferEngine(ItemConverter<L, S> itemConverter, TransferSource<S> source,
                          NetworkStatusObserver networkStatusObserver, NetworkSetupRunner networkSetupRunner,
                          RetryScheduler retryScheduler, String logTag) {
        this.itemConverter = itemConverter;
        this.source = source;
        this.networkStatusObserver = networkStatusObserver;
        this.networkSetupRunner = networkSetupRunner;
        this.retryScheduler = retryScheduler;
        this.logTag = logTag;
    }

    @Override
    public void execute() {
        S item;
        while ((item = nextItem()) != null) {
            L task = itemConverter.map(item);
            TransferResult result = task != null ? task.execute() : TransferResult.NOT_REQUIRED;
            S done = item;
            Log.debug(logTag, () -> "Transfer of " + done + " ended with " + result);
            if (!apply(item, result)) {
                return;
            }
        }
    }

    private S nextItem() {
        return NextItemResolver.forSource(source).nextItem(networkStatusObserver.getStatus(),
                networkSetupRunner.getNetworkConstraint());
    }

    /**
     * Updates the queue entry; false when the run has to stop.
     */
    private boolean apply(S item, TransferResult result) {
        switch (result) {
            case SUCCESS:
            case NOT_REQUIRED:
            case EXCEEDS_MAX_SIZE:
                source.remove(item);
                return true;
            case NOT_RECOVERABLE_ERROR:
                // Failed for the user to see, but not tried again by itself.
                item.setFailed(true);
                source.update(item);
                return true;
            case INTERRUPTED:
                return false;
            case STORAGE_FULL:
                item.setServerFull(true);
                item.updateDeviceFull(true);
                source.update(item);
                return false;
            case MANDATORY_EMAIL_NOT_SET:
                item.setMandatoryEmailNotSet(true);
                source.update(item);
                return true;
            case TERMS_AND_CONDITION_NOT_ACCEPTED:
                item.setTermsNotAccepted(true);
                source.update(item);
                return true;
            case FAILED:
            default:
                item.setFailed(true);
                source.update(item);
                retryScheduler.scheduleRetry(RETRY_DELAY_MINUTES, TimeUnit.MINUTES);
                return true;
        }
    }
}
