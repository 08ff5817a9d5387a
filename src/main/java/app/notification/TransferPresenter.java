/*
 * Combines three streams into one card status: whether the upload state is active, whether the
 * download state is active, and whether the backup mode card may be shown for the latest account
 * quota. Each source starts with false, so the status is Idle at first and each source's first
 * value can change it. toStatus ranks the flags. Any active transfer hides the backup card, and
 * unchanged results are dropped.
 */
package app.notification;

import app.transferview.TransferControlController;
import app.transferview.TransferViewController;
import app.transferview.UploadState;

import com.gallavio.client.account.AccountQuotaSubject;
import com.gallavio.client.controller.BackupModeSelection;
import com.gallavio.client.ui.transfer.adapter.TransferViewAdapterStatus;

import io.reactivex.Observable;

/**
 * Tells which transfer cards to show: upload and download while they have something to show,
 * otherwise the backup mode card when the account may still pick a backup mode.
 */
public class TransferPresenter {

    private final TransferViewController uploadPresenter;
    private final TransferControlController downloadPresenter;
    private final BackupModeSelection backupModeSelection;
    private final AccountQuotaSubject accountQuota;

    public TransferPresenter(TransferViewController uploadPresenter,
                             TransferControlController downloadPresenter,
                             BackupModeSelection backupModeSelection,
                             AccountQuotaSubject accountQuota) {
        this.uploadPresenter = uploadPresenter;
        this.downloadPresenter = downloadPresenter;
        this.backupModeSelection = backupModeSelection;
        this.accountQuota = accountQuota;
    }

    public Observable<TransferViewAdapterStatus> statusStream() {
        // combineLatest waits until every source has emitted once. Without the startWith(false)
        // values, one slow source would hold back any status.
        return Observable.combineLatest(
                uploadPresenter.load().map(TransferPresenter::isActive).startWith(false),
                downloadPresenter.load().map(TransferPresenter::isActive).startWith(false),
                accountQuota.asObservable().map(backupModeSelection::canShowCard).startWith(false),
                TransferPresenter::toStatus)
                .distinctUntilChanged();
    }

    private static boolean isActive(UploadState state) {
        // Every state other than UploadState.Idle counts as active, for downloads as well as
        // uploads.
        return !(state instanceof UploadState.Idle);
    }

    private static TransferViewAdapterStatus toStatus(boolean upload, boolean download, boolean backupCard) {
        // Checked in order. For example, upload=true, download=false, backupCard=true gives
        // Upload. BackupMode needs both transfers inactive, and Idle means all three flags are
        // false.
        if (upload && download) {
            return TransferViewAdapterStatus.UploadAndDownload;
        } else if (upload) {
            return TransferViewAdapterStatus.Upload;
        } else if (download) {
            return TransferViewAdapterStatus.Download;
        } else if (backupCard) {
            return TransferViewAdapterStatus.BackupMode;
        }
        return TransferViewAdapterStatus.Idle;
    }
}
