package transfer;

import app.transfer.UploadState;

/**
 * A unit of transfer work that a TransferWorker executes on its background thread.
 */
public interface TransferJob<L extends InfoListener, S extends UploadState> {
    void execute() throws Exception;
}
