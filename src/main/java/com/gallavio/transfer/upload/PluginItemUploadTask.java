/*
 * Uploads one item of a refreshable plugin and turns the outcome into a TransferResult. execute
 * checks whether work is needed and reserves storage quota. It subscribes cancelSignal so that an
 * emission interrupts the run, then runs the base class upload followed by
 * ContentValidator.validate, and always publishes the end event and disposes the subscription
 * afterwards. The result comes from re-reading the item's stored state: an interrupted run wins, a
 * state for which needsUpload is false means success plus an analytics event, and otherwise the
 * inherited failureCode picks the error. Start, progress and end notifications go to the shared
 * UploadEventBus instance, keyed by an ItemInfo built from the item id and plugin.
 */
package com.gallavio.transfer.upload;

import app.analytics.AnalyticsHolder;
import app.mediametadata.MediaMetadataUtils;
import app.platform.ServiceLocator;
import app.sync.refresh.RefreshablePlugin;
import transfer.InfoListener;
import app.transfer.UploadEventBus;

import analytics.monitor.AnalyticsExtras;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.CurationInfoProvider;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.media.sapi.MediaQueryService;
import com.gallavio.transfer.TransferResult;
import com.gallavio.upload.sapi.MediaUploader;
import com.gallavio.util.Progress;
import com.gallavio.util.RxUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.Maybe;
public class PluginItemUploadTask extends ItemUploadTask implements InfoListener {

    /**
     * Column holding the item's upload status, read in needsUpload with 2 as the default passed to
     * getLong.
     */
    private static final String PROPERTY_UPLOAD_CONTENT_STATUS = "upload_content_status";

    private final CurationInfoProvider itemStatusSource;

    /**
     * A success value interrupts the running upload. It is subscribed only while execute runs, and
     * a Maybe that completes empty triggers nothing.
     */
    private final Maybe<Boolean> cancelSignal;
    private final ContentValidator uploader;

    /**
     * Stays -1 until setProgress is called; onProgress sends it alongside each reported value in a
     * Progress.
     */
    private long progress = -1;
    /**
     * Set from the cancelSignal callback and checked after the upload, so a cancelled run reports
     * INTERRUPTED before the stored state is consulted.
     */
    private boolean interrupted = false;
    private final RefreshablePlugin plugin;
    /**
     * Used only to tag the analytics event as a manual or automatic upload.
     */
    private final boolean manual;

    public PluginItemUploadTask(Long itemId,
                                RefreshablePlugin plugin,
                                boolean manual,
                                Controller controller,
                                Maybe<Boolean> cancelSignal,
                                CurationInfoProvider itemStatusSource,
                                ContentValidator uploader,
                                MediaUploader mediaUploader,
                                MediaQueryService mediaQueryService) {
        // The base task gets both plugin tables plus the uploader and query service; the sync
        // source is copied from the plugin right after.
        super(itemId, plugin.getActiveTable(), plugin.getTable(), mediaUploader, mediaQueryService, controller);
        this.plugin = plugin;
        this.cancelSignal = cancelSignal;
        setSyncSource(plugin.getSyncSource());
        this.itemStatusSource = itemStatusSource;
        this.manual = manual;
        this.uploader = uploader;
    }

    public PluginItemUploadTask(Long itemId,
                                int pluginId,
                                boolean manual,
                                Controller controller,
                                Maybe<Boolean> cancelSignal,
                                CurationInfoProvider itemStatusSource,
                                ContentValidator uploader,
                                MediaUploader mediaUploader,
                                MediaQueryService mediaQueryService) {
        // Resolves the plugin through the controller's connector by id and delegates to the main
        // constructor.
        this(itemId, controller.getConnector().getSourceById(pluginId), manual, controller, cancelSignal, itemStatusSource, uploader, mediaUploader, mediaQueryService);
    }

    @Override
    public TransferResult execute() {
        // The run is skipped only when both checks are false: needsUpload reports nothing to do
        // and the stored metadata has no pending upload state.
        if (!needsUpload() && !canUseNetwork()) {
            return TransferResult.NOT_REQUIRED;
        }

        // Quota is reserved before any event is sent, so a full store returns without start or end
        // notifications.
        if (!hasStorageSpace()) {
            return TransferResult.STORAGE_FULL;
        }

        // Subscribed before the try block so the finally step can always dispose it; an emission
        // calls interrupt, which cancels both the base upload and the validator.
        io.reactivex.disposables.Disposable subscription =
                cancelSignal.subscribe(this::interrupt, RxUtils.LOG_ERROR);

        try {
            notifyUploadStarted();
            observeItemChanges();
            super.executeUpload();
            // Runs after the base upload and is skipped if the inherited cancelled flag is set.
            startUpload();

        } finally {
            // Runs even when the upload throws, so listeners always receive the end event and the
            // cancel subscription does not outlive the call.
            finishUpload(subscription);
        }

        if (interrupted) {
            return TransferResult.INTERRUPTED;
        }

        // Re-reads the stored record after the upload. For example, status 4 with dirty_content 0
        // makes needsUpload false, so the run counts as a success.
        if (!needsUpload()) {
            trackUploadEvent();
            return TransferResult.SUCCESS;
        }

        // map the server failure code to a transfer result
        switch (failureCode) {
            case 1002: return TransferResult.STORAGE_FULL;
            case 1016: return TransferResult.NOT_RECOVERABLE_ERROR;
            case 1012: return TransferResult.MANDATORY_EMAIL_NOT_SET;
            case 1013: return TransferResult.TERMS_AND_CONDITION_NOT_ACCEPTED;
            case 1011: return TransferResult.EXCEEDS_MAX_SIZE;
        }
        // Any failureCode not matched above ends here.
        return TransferResult.FAILED;
    }

    @Override
    public void onComplete() {
        // Intentionally empty, but needed to pass the interface check
    }

    @Override
    public void setProgress(long progress) {
        this.progress = progress;
    }

    @Override
    public void onProgress(long value) {
        UploadEventBus.UploadEventBusFactory.getInstance().onProgress(
                ItemInfo.of(getItemId(), plugin),
                new Progress(value, progress));
    }

    /**
     * Only when the plugin is dirty, fetches curation info for the item's metadata and, if
     * present, stores that description against this item and table.
     */
    private void observeItemChanges() {
        if (plugin.isDirty()) {
            itemStatusSource.getCurationInfo(getItemMetadata())
                    .ifPresent(this::applyServerDescription);
        }
    }

    private void finishUpload(io.reactivex.disposables.Disposable subscription) {
        UploadEventBus.UploadEventBusFactory.getInstance().onEnd(
                ItemInfo.of(getItemId(), plugin));
        sendCancelledMessage();
        subscription.dispose();
    }

    private void notifyUploadStarted() {
        UploadEventBus.UploadEventBusFactory.getInstance().onStart(
                ItemInfo.of(getItemId(), plugin));
        sendTaskMessage();
    }

    /**
     * Reserves quota for the file size reconciled from the item's metadata and the base table;
     * false makes execute return STORAGE_FULL.
     */
    private boolean hasStorageSpace() {
        return reserveQuota(MediaMetadataUtils.reconcileFileSize(
                getItemMetadata(),
                table));
    }

    /**
     * Plugin ids 2048, 256 and 512 map to gallery, files and music. Any other id throws, and
     * trackUploadEvent catches that.
     */
    private ExtraValue getItemTypeValue() {
        switch (plugin.getId()) {
            case 2048:
                return ExtraValue.ITEM_GALLERY;
            case 256:
                return ExtraValue.ITEM_FILES;
            case 512:
                return ExtraValue.ITEM_MUSIC;
            default:
                throw new IllegalArgumentException("Cannot infer item type for refreshable plugin: " + plugin.getName());
        }
    }

    private ExtraValue getNetworkTypeValue() {
        // Any connection not reported as mobile is tagged as Wi-Fi.
        return ServiceLocator.getFeatureFlags().isMobileConnected() ?
                ExtraValue.NETWORK_TYPE_MOBILE : ExtraValue.NETWORK_TYPE_WIFI;
    }

    private ExtraValue getUploadModeValue() {
        return manual ? ExtraValue.UPLOAD_MANUAL : ExtraValue.UPLOAD_AUTO;
    }

    private void startUpload() {
        if (!cancelled) {
            uploader.validate(getItemMetadata(), plugin);
        }
    }

    /**
     * Marks the run interrupted first, then cancels both the base upload and the validator.
     */
    private void interrupt(boolean manual) {
        interrupted = true;
        cancelUpload();
        uploader.cancel();
    }

    private boolean canUseNetwork() {
        return MediaMetadataUtils.hasPendingUploadState(getItemMetadata());
    }

    /**
     * Returns false for a missing record. Otherwise it is true when the status, which defaults to
     * 2, is not 2, 4 or 8, or when dirty_content is 1. Examples: status 16 gives true; status 8
     * with dirty_content 0 gives false; status 8 with dirty_content 1 gives true.
     */
    private boolean needsUpload() {
        StorageRecord record = getItemMetadata();

        if (record == null) {
            return false;
        }

        long uploadStatus = record.getLong(
                record.indexOf(PROPERTY_UPLOAD_CONTENT_STATUS), 2L);

        boolean pending = uploadStatus == 2L ||
                uploadStatus == 4L ||
                uploadStatus == 8L;

        boolean contentChanged = record.getLong(record.indexOf("dirty_content"), 0L) == 1L;

        return !pending || contentChanged;
    }

    /**
     * Failures while building or sending the event, such as an unsupported plugin id, are recorded
     * to Crashlytics instead of propagating, so they cannot change the SUCCESS result.
     */
    private void trackUploadEvent() {
        try {
            AnalyticsExtras extras = new AnalyticsExtras();
            extras.putValue(ExtraKey.ITEM, getItemTypeValue());
            extras.putValue(ExtraKey.MODE, getUploadModeValue());
            extras.putValue(ExtraKey.NETWORK, getNetworkTypeValue());
            AnalyticsHolder.monitor.trackEvent(Event.UPLOAD, extras);
        } catch (Throwable t) {
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    private void applyServerDescription(String description) {
        CurationInfoProvider.CurationInfoUtils.saveCurationInfo(getItemId(), getTable(), description);
    }
}
