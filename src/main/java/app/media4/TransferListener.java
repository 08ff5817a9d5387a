package app.media4;

/**
 * Callbacks for a transfer task's progress, its completion, and its failure with the exception that
 * caused it.
 */
public interface TransferListener {
    void onProgress(TransferTask task);
    void onCompleted(TransferTask task);
    void onFailed(TransferTask task, Exception e);
}
