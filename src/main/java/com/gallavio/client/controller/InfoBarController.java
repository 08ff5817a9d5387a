/*
 * Drives the info bar of an open item through one InfoBarListener. handleOpenItem asks a freshly
 * built OpenItemInfoBarResolver for the item's state, subscribes to upload or download progress
 * when that state is UPLOADING or SAVING, and pushes the state; the show and refresh methods push
 * fixed states. Every listener call runs under stateLock, and progress subscriptions collect in
 * disposables until dispose.
 */
package com.gallavio.client.controller;

import android.content.Context;

import app.connectivity.NetworkStatusObserver;
import app.mediametadata.MediaMetadataUtils;
import app.sync.refresh.RefreshablePlugin;
import app.transfer.ForcedUploadState;
import app.transfer.UploadControlStatus;
import app.transfer.UploadEventBus;

import com.gallavio.battery.BatteryLevelController;
import com.gallavio.battery.BatteryLevelControllerI;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.ui.OpenItemInfoBarResolver;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.dal.ForcedDownloadStore;
import com.gallavio.transfer.TransferEvent;
import com.gallavio.util.LogUtils;
import com.gallavio.util.Progress;

import app.download.DownloadTransferControlStore;

import io.reactivex.disposables.CompositeDisposable;

import schedulers.MainThreadScheduler;

import app.network.NetworkSetupRunner;

public class InfoBarController {

    private InfoBarListener listener;
    /**
     * Guards listener; callbacks run while holding it, so setListener waits for any callback in
     * progress.
     */
    private final Object stateLock = new Object();

    private CompositeDisposable disposables = new CompositeDisposable();
    private RefreshablePlugin controllerContext;
    private Controller controller;

    public InfoBarController(RefreshablePlugin controllerContext, Controller controller) {
        this.controllerContext = controllerContext;
        this.controller = controller;
    }

    private void startDownloadMonitoring(StorageRecord item) {
        // The record key is cast to Long; a key of another type fails here with
        // ClassCastException.
        ItemInfo downloadInfo = ItemInfo.of((Long) item.getKey(), controllerContext);

        // Only PROGRESS events pass, delivered on the main thread, so the listener sees progress
        // there; stream errors are only logged.
        disposables.add(DownloadMonitor.getInstance().getItemEvents(downloadInfo)
                .filter(InfoBarController::isDownloadProgress)
                .observeOn(MainThreadScheduler.get())
                .subscribe(this::onDownloadProgress, InfoBarController::logDownloadError));
    }

    private void startUploadMonitoring(StorageRecord item) {
        ItemInfo uploadInfo = ItemInfo.of((Long) item.getKey(), controllerContext);

        disposables.add(UploadEventBus.UploadEventBusFactory.<ItemInfo>getInstance()
                .eventsFor(uploadInfo)
                .filter(InfoBarController::isUploadProgress)
                .observeOn(MainThreadScheduler.get())
                .subscribe(this::onUploadProgress, InfoBarController::logUploadError));
    }

    /**
     * Built anew on each handleOpenItem, with a battery controller from the application context
     * and the customization's threshold.
     */
    private OpenItemInfoBarResolver createInfoBar(Context context) {
        final BatteryLevelControllerI batteryLevelController = createBatteryController(context);
        return new OpenItemInfoBarResolver(controller, controllerContext, controller.getUploadManager(),
                controller.getEventBus(), NetworkStatusObserver.getInstance(),
                NetworkSetupRunner.getInstance(),
                UploadControlStatus.Companion.getInstance(controller.getNotifier()),
                DownloadTransferControlStore.getInstance(),
                ForcedUploadState.obtain(controller.getNotifier(), batteryLevelController),
                ForcedDownloadStore.getInstance(), batteryLevelController);
    }

    private BatteryLevelControllerI createBatteryController(Context context) {
        return BatteryLevelController.getInstance(context.getApplicationContext(),
                controller.customization.getBatteryLevelThreshold());
    }

    private static boolean isDownloadProgress(TransferEvent e) throws Exception {
        return e.getType() == TransferEvent.Type.PROGRESS;
    }

    private void onDownloadProgress(TransferEvent e) throws Exception {
        publishProgress(e.getProgress());
    }

    private static void logDownloadError(Throwable e) throws Exception {
        LogUtils.error("InfoBarController", "Something went wrong during download monitoring", e);
    }

    private static boolean isUploadProgress(TransferEvent e) throws Exception {
        return e.getType() == TransferEvent.Type.PROGRESS;
    }

    private void onUploadProgress(TransferEvent e) throws Exception {
        publishProgress(e.getProgress());
    }

    private static void logUploadError(Throwable e) throws Exception {
        LogUtils.error("InfoBarController", "Something went wrong during upload monitoring", e);
    }

    private void notifyProgressListener (final Progress progress) {
        synchronized (stateLock) {
            if (listener != null) {
                listener.onProgressChanged(progress);
            }
        }
    }

    public void notifyVisibility(final boolean show) {
        synchronized (stateLock) {
            if (listener != null) {
                listener.onVisibilityChanged(show);
            }
        }
    }

    public void handleOpenItem(final StorageRecord item, final Context context) {
        final OpenItemInfoBarResolver info = createInfoBar(context);
        OpenItemScreen.OpenItemState infoBarState = info.getState(item);

        // Other states start no monitoring but are still pushed to the listener.
        if (OpenItemScreen.OpenItemState.UPLOADING.equals(infoBarState)) {
            startUploadMonitoring(item);
        } else if (OpenItemScreen.OpenItemState.SAVING.equals(infoBarState)) {
            startDownloadMonitoring(item);
        }

        notifyState(infoBarState);
    }

    /**
     * Holds this object's monitor and then stateLock; debug logging happens only when level 2 is
     * loggable.
     */
    public synchronized void publishProgress(final Progress progress) {
        if (LogUtils.isLoggable(2)) {
            LogUtils.debug("InfoBarController", "Progress notified: " + progress);
        }
        notifyProgressListener(progress);
    }

    public void dispose() {
        // Once disposed, RxJava's CompositeDisposable disposes anything added later at once, so
        // monitoring started afterwards delivers nothing.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    public void showRemoteItem() {
        notifyState(OpenItemScreen.OpenItemState.REMOTE_ITEM);
    }

    public void refreshState(final boolean clear, final StorageRecord storageRecord) {
        // Acts only with no record or one without a foreign origin; otherwise nothing changes.
        // clear resets to DEFAULT_STATE, and the bar is hidden either way.
        if (storageRecord == null || MediaMetadataUtils.hasNoForeignOrigin(storageRecord)) {
            if (clear) {
                notifyState(OpenItemScreen.OpenItemState.DEFAULT_STATE);
            }
            notifyVisibility(false);
        }
    }

    public void showUploadFailed() {
        notifyState(OpenItemScreen.OpenItemState.UPLOAD_FAILED);
    }

    public void showDefaultState() {
        notifyState(OpenItemScreen.OpenItemState.DEFAULT_STATE);
    }

    public void restoreDefaultState() {
        // Pushes the same DEFAULT_STATE as showDefaultState.
        notifyState(OpenItemScreen.OpenItemState.DEFAULT_STATE);
    }

    /**
     * Passing null stops all further callbacks.
     */
    public void setListener(InfoBarListener listener) {
        synchronized (stateLock) {
            this.listener = listener;
        }
    }

    public void notifyState(final OpenItemScreen.OpenItemState state) {
        synchronized (stateLock) {
            if (listener != null) {
                listener.onStateChanged(state);
            }
        }
    }

    /**
     * Receiver for state, progress and visibility changes; progress from monitoring arrives on the
     * main thread.
     */
    public interface InfoBarListener {
        void onStateChanged(final OpenItemScreen.OpenItemState state);

        void onProgressChanged(final Progress progress);

        void onVisibilityChanged(final boolean show);
    }
}
