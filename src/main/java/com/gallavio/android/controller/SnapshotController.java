package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.controller.snapshotbackup.SnapshotBackupController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupInfo;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Pair;
import com.gallavio.util.Progress;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;

import java.io.Serializable;

import messages.MessageLookup;

/**
 * Controls snapshots flows. A snapshot is a copy of some data that is saved somewhere and then
 * that copy is used as seed to restore this data back in the future.
 *
 * @param <T> The type of the snapshot content
 */
public abstract class SnapshotController<T extends Serializable> {

    protected Observable<SnapshotEvent> snapshots;
    protected MessageLookup localizer;

    private SnapshotBackupController<T> backupController;
    private SnapshotRestoreController<T> restoreController;
    private ObservableTransformer<SnapshotController.BackupEvent, SnapshotResult> backupFlow;
    private ObservableTransformer<SnapshotController.RestoreEvent, SnapshotResult> restoreFlow;

    protected SnapshotController(Context context, Observable<SnapshotEvent> events) {
        // share() makes the several ofType views built in events() use one upstream subscription.
        // Without it each view would subscribe to the source on its own, and a cold source would
        // deliver every event once per view.
        this.snapshots = events.share();
        this.localizer = Controller.getInstance().getSourceManager();
        // These abstract factories run from the constructor, before any subclass field
        // initialisers have run, so implementations must not depend on subclass instance state.
        this.backupController = createBackupController(context);
        this.restoreController = createRestoreController();
        // Kept as transformers so that events() can apply them with compose().
        this.backupFlow = this::backupStream;
        this.restoreFlow = this::restoreStream;
    }

    private static boolean isEnabled(Pair<SnapshotEvent, StateEvent> pair) throws Exception {
        return pair.getSecond().isEnabled();
    }

    private static boolean isDisabled(Pair<SnapshotEvent, StateEvent> pair) throws Exception {
        return !pair.getSecond().isEnabled();
    }

    /**
     * The status echoes the flag carried by the check event itself, not the latest StateEvent.
     */
    private static BackupStatusResult toBackupStatus(BackupCheckEvent check)
            throws Exception {
        return new BackupStatusResult(check.isEnabled());
    }

    private static CancelResult cancelResult(CancelEvent x)
            throws Exception {
        return new CancelResult();
    }

    private static IdleResult idleResult(SnapshotEvent x) throws Exception {
        return new IdleResult();
    }

    /**
     * Every backup first emits a LoadingResult. A failure is turned into a result by backupError
     * instead of terminating, so one failed backup does not end the stream returned by events().
     */
    private ObservableSource runBackup(BackupEvent x) throws Exception {
        return backupController.createBackupCompletable()
                .andThen(Observable.just(backupSuccess()))
                .onErrorReturn(this::backupError)
                .startWith(new LoadingResult(localizer.getString("sms_backup_loading_backup")));
    }

    private ObservableSource backupStream(Observable<SnapshotController.BackupEvent> events) {
        // flatMap merges inner streams, so backups started close together run at the same time and
        // their results can interleave.
        return events.flatMap(this::runBackup);
    }

    /**
     * onErrorReturnItem takes a ready-made value, so restoreError() is built for every restore,
     * even one that succeeds. A failure ends this restore with that result and leaves the outer
     * stream running.
     */
    private ObservableSource runRestore(RestoreEvent x) throws Exception {
        return restoreController.restore(x.getSnapshotId())
                .onErrorReturnItem(restoreError())
                .startWith(new LoadingResult(localizer.getString("sms_backup_loading_restore")));
    }

    private ObservableSource restoreStream(Observable<SnapshotController.RestoreEvent> events) {
        return events.flatMap(this::runRestore);
    }

    protected abstract SnapshotBackupController<T> createBackupController(Context context);

    protected abstract SnapshotRestoreController<T> createRestoreController();

    public void setAutoBackup(boolean value) {
        backupController.setAutoBackup(value);
    }

    /**
     * TwinBackupDetected is recognised either thrown directly or as the immediate cause, one level
     * deep only. It is shown as a plain message rather than an error.
     */
    protected SnapshotController.SnapshotResult backupError(Throwable e) {
        if (e instanceof SnapshotBackupController.TwinBackupDetected || e.getCause() instanceof SnapshotBackupController.TwinBackupDetected) {
            return new SnapshotController.MessageResult(localizer.getString("snapshot_backup_already_done"));
        } else {
            return new SnapshotController.ErrorResult(localizer.getString("snapshot_backup_error"));
        }
    }

    protected SnapshotController.SnapshotResult restoreError() {
        return new SnapshotController.ErrorResult(localizer.getString("snapshot_restore_error"));
    }

    protected SnapshotController.SnapshotResult backupSuccess() {
        return new SnapshotController.MessageResult(localizer.getString("snapshot_backup_success"));
    }

    public SnapshotBackupInfo getBackupInfo() {
        return backupController.getLastBackupInfo();
    }

    /**
     * Returns a stream of events to control backup and restore processes. The stream
     * receives events to start backup, restore or monitor backup state.
     *
     * <p></p> The output is a stream of result events that describe the state of the processing
     * in the form of loading, success, error or message results. A loading result is returned
     * first when a backup or a restore starts.
     *
     * <p></p> The class has some utility methods that can be overridden by subclasses to customize
     * the results of the processing. Note that error and and success are close related to the
     * processing that was executed, but are just different ways of message presentation.
     *
     * @return The stream that processes backup and restore events.
     */
    public Observable<SnapshotResult> events() {

        Observable<StateEvent> states = this.snapshots.ofType(StateEvent.class);
        Observable<BackupCheckEvent> checks =
                this.snapshots.ofType(BackupCheckEvent.class);

        Observable<SnapshotEvent> backups =
                Observable.merge(this.snapshots.ofType(CancelEvent.class),
                        this.snapshots.ofType(BackupEvent.class),
                        this.snapshots.ofType(RestoreEvent.class),
                        checks);

        // combineLatest emits nothing until at least one StateEvent has arrived, and of the
        // earlier events only the last one is kept. Every new StateEvent re-emits the latest
        // backup, restore, cancel or check event paired with the new state. An enable toggle can
        // therefore start that backup or restore again.
        Observable<Pair<SnapshotEvent, StateEvent>> backupsWithState =
                Observable.combineLatest(backups, states, Pair::new);

        // backupsWithState is subscribed here and again below. Both subscriptions read the shared
        // source, so each pair goes to exactly one of the two filters.
        Observable<SnapshotEvent> enabledBackups =
                backupsWithState.filter(SnapshotController::isEnabled)
                        .map(Pair::getFirst);

        Observable<SnapshotEvent> disabledBackups =
                backupsWithState.filter(SnapshotController::isDisabled)
                        .map(Pair::getFirst);

        // While the state is enabled, each event is routed by its type. While it is disabled,
        // every event, whatever its type, becomes an IdleResult.
        return Observable.mergeArray(
                enabledBackups.ofType(BackupCheckEvent.class)
                        .map(SnapshotController::toBackupStatus),
                enabledBackups.ofType(BackupEvent.class).compose(this.backupFlow),
                enabledBackups.ofType(RestoreEvent.class).compose(this.restoreFlow),
                enabledBackups.ofType(CancelEvent.class)
                        .map(SnapshotController::cancelResult),
                disabledBackups.map(SnapshotController::idleResult));
    }

    /**
     * This reports stateHandler.isBackupEnabled(). For the shown handlers that is the auto-backup
     * setting, combined with the permission check for SMS and call log.
     */
    public boolean isRunning() {
        return backupController.isBackupPending();
    }

    /**
     * An event that can be used in a flow controlled by the {@link #events()} method. This
     * event is used as base class to the different types of events that can be used to start
     * backup, restore or state monitoring.
     */
    public static class SnapshotEvent {

    }

    /**
     * An event that is emitted to check the current state of the backup the streaming
     * flow of events.
     */
    public static class BackupCheckEvent extends SnapshotEvent {

        private boolean enabled;

        /**
         * The value is passed back unchanged in the BackupStatusResult produced for this event.
         */
        public BackupCheckEvent(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return this.enabled;
        }
    }

    /**
     * An event that can be emitted to start a backup in the event flow controlled
     * by the {@link #events()} method.
     */
    public static class BackupEvent extends SnapshotEvent {

    }

    /**
     * An event that can be emitted to start restoring a snapshot. The snapshot must be referenced
     * by the {@link #snapshotId} field.
     */
    public static class RestoreEvent extends SnapshotEvent {

        /**
         * The key of the storage item that holds the backup file. It is looked up in the active
         * table of the refreshable plugin.
         */
        private long snapshotId;

        /**
         * Creates a new instance of the event.
         *
         * @param snapshotId The snapshot id. The event should have an id set to properly execute
         *                   the associated operation.
         */
        public RestoreEvent(long snapshotId) {
            this.snapshotId = snapshotId;
        }

        /**
         * Gets the snapshot id.
         *
         * @return the snapshot id
         */
        public long getSnapshotId() {
            return this.snapshotId;
        }
    }

    /**
     * An event that requests a cancellation; it is answered with a {@link CancelResult}.
     */
    public static class CancelEvent extends SnapshotEvent {

    }

    /**
     * An event that tells whether the other events are processed. While the latest state is
     * disabled, every event is answered with an {@link IdleResult}.
     */
    public static class StateEvent extends SnapshotEvent {

        private boolean enabled;

        /**
         * A StateEvent is never merged into the processed events, so it produces no result of its
         * own. It only gates the others.
         */
        public StateEvent(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return this.enabled;
        }
    }

    /**
     * The base class of snapshot results. These objects are returned from the event stream to
     * indicate the status of the processing.
     */
    public static class SnapshotResult {

    }

    /**
     * Signals that a backup status have been requested.
     */
    public static class BackupStatusResult extends SnapshotResult {

        private boolean enabled;

        public BackupStatusResult(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * A loading result is sent when a processing is waiting for something (I/O).
     */
    public static class LoadingResult extends SnapshotResult {

        private String message;

        public LoadingResult(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Carries a message together with the progress of the processing.
     */
    public static class ProgressResult extends SnapshotResult {

        private String message;
        private Progress progress;

        public ProgressResult(String message, Progress progress) {
            this.message = message;
            this.progress = progress;
        }

        public String getMessage() {
            return this.message;
        }

        public Progress getProgress() {
            return this.progress;
        }
    }

    /**
     * Normally a processing will either return some loading messages and then with success or
     * error or it will return simple messages. Simple messages are used to provide
     * clues about whats happening while the processing is being executed.
     */
    public static class MessageResult extends SnapshotResult {

        private String message;

        public MessageResult(String message) {
            this.message = message;
        }

        public String getMessage() {
            return this.message;
        }
    }

    /**
     * Just provides a method to signal a warning, which in fact is just a message.
     */
    public static class WarningResult extends MessageResult {

        /**
         * It extends MessageResult, so instanceof MessageResult checks also match warnings.
         * ErrorResult is a separate branch and does not match.
         */
        public WarningResult(String message) {
            super(message);
        }
    }

    /**
     * As a normal case of processing, an error message will be returned if some exception happens
     * (for example an IO error or malformed data).
     */
    public static class ErrorResult extends SnapshotResult {

        private String message;

        public ErrorResult(String message) {
            this.message = message;
        }

        public String getMessage() {
            return this.message;
        }
    }

    /**
     * When the flow was cancelled, a cancelled result is returned.
     */
    public static class CancelResult extends SnapshotResult {

    }

    /**
     * The result returned when the operation is ignored and the flow stays idle. This will
     * be caused if the feature is disabled for example.
     */
    public static class IdleResult extends SnapshotResult {

    }
}
