package app.media4;

import com.altarel.IMP.transfermanager.transfer.Transfer;

/**
 * A listener to receive TransferTask status events.
 */
public interface TransferProgressListener
{
    /**
     * Called to report transfer progress.
     */
    public abstract void onTransferProgress(Transfer transfer, int percentComplete);

    /**
     * Called to report transfer error.
     */
    public abstract void onTransferError(Transfer transfer, Exception error, TransferTask task);
}
