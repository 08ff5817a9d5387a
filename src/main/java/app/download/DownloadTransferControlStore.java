/*
 * Keeps one shared download transfer-control status in the controller's notifier under a single
 * fixed key. Reads and the observable stream both fall back to Playing when nothing is stored, and
 * setTransferControlStatus writes under the same key they read.
 */
package app.download;

import com.gallavio.client.controller.Controller;
import com.gallavio.transfer.TransferControlStatus;

import io.reactivex.Observable;
public class DownloadTransferControlStore {
    private static final String DOWNLOAD_TRANSFER_CONTROL_STATUS_KEY = "download_transfer_control_status_key";

    private static DownloadTransferControlStore instance;

    protected DownloadTransferControlStore() {
    }

    /**
     * Creates the instance on first call and returns that same one afterwards; the store holds no
     * state of its own beyond the key.
     */
    public static DownloadTransferControlStore getInstance() {
        if (instance == null) {
            instance = new DownloadTransferControlStore();
        }
        return instance;
    }

    public TransferControlStatus getTransferControlStatus() {
        return Controller.getInstance().getNotifier().getOrDefault(DOWNLOAD_TRANSFER_CONTROL_STATUS_KEY, TransferControlStatus.class, TransferControlStatus.Playing);
    }

    public Observable<TransferControlStatus> observeTransferControlStatus() {
        return Controller.getInstance().getNotifier().observe(DOWNLOAD_TRANSFER_CONTROL_STATUS_KEY, TransferControlStatus.class, TransferControlStatus.Playing);
    }

    public void setTransferControlStatus(TransferControlStatus status) {
        Controller.getInstance().getNotifier().put(DOWNLOAD_TRANSFER_CONTROL_STATUS_KEY, status);
    }
}
