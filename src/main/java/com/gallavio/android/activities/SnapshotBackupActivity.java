/*
 * Base for a snapshot backup screen that talks to a SnapshotController in both directions. Button
 * clicks and the autobackup switch push event objects onto actionSubject; the first event, sent in
 * onCreate, carries the permission status. The controller's results are observed on the main
 * thread, shared, and split by type into handlers. These handlers switch between a determinate
 * backup dialog and an indeterminate restore dialog, show toasts, and call the subclass hooks.
 * Subclasses supply the controller, the permission check, the UI refresh and the two finish
 * callbacks.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import app.platform.ServiceLocator;

import com.gallavio.android.controller.SnapshotController;
import com.gallavio.client.controller.NotificationAnalytics;
import com.gallavio.platform.DialogManager;
import com.gallavio.util.Progress;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.Calendar;
import java.util.Locale;

import schedulers.MainThreadScheduler;

abstract class SnapshotBackupActivity extends BaseScreenActivity {

    /**
     * Each handle is null while its dialog is not shown. The dismiss methods set it back to null,
     * which tells the show methods when to create a dialog.
     */
    private DialogManager.ProgressHandle restoreProgressDialog;
    private DialogManager.ProgressHandle backupProgressDialog;

    /**
     * The main view model controlling the ui interaction
     */
    private SnapshotController viewModel;

    /**
     * The events sent from the screen to the view model.
     */
    PublishSubject<SnapshotController.SnapshotEvent> actionSubject = PublishSubject.create();

    protected CompoundButton autobackupSwitch;

    /**
     * Called once, in onCreate, before any result is bound.
     */
    protected abstract SnapshotController createViewModel();

    protected abstract boolean hasPermissions();

    protected abstract void onRestoreFinished();

    protected abstract void onBackupFinished();

    /**
     * Called after onCreate's setup, after every MessageResult and after every autobackup change.
     */
    protected abstract void updateUi(SnapshotController model);


    private void showToast(String message) {
        // Messages that fail StringUtils.isNotEmpty produce no toast.
        if (StringUtils.isNotEmpty(message)) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Formats the date as 12-12-2018
     */
    protected static String formatDate(long timestamp) {
        // Uses the device's default time zone; day and month are zero-padded to two digits and the
        // year has four.
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(timestamp);
        return DateFormat.format("dd-MM-yyyy",calendar).toString();
    }


    private void handleShowMessageEvent(SnapshotController.MessageResult event) throws Exception {
        // A plain message closes both dialogs, shows the text and refreshes the UI from the model.
        dismissAllProgress();
        showToast(event.getMessage());
        updateUi(viewModel);
    }

    private void handleRestoreStartEvent(SnapshotController.LoadingResult event) throws Exception {
        // When a restore starts, any backup dialog is closed before the indeterminate restore
        // dialog appears.
        dismissBackupProgress();
        showRestoreProgress(event.getMessage());
    }

    private void handleProgressEvent(SnapshotController.ProgressResult event) throws Exception {
        dismissRestoreProgress();
        showBackupProgress(event.getMessage(), event.getProgress());
    }

    private void handleMessageEvent(SnapshotController.ErrorResult event) throws Exception {
        // Unlike handleShowMessageEvent, this does not refresh the UI.
        dismissAllProgress();
        showToast(event.getMessage());
    }

    private void handleCancelledEvent(SnapshotController.IdleResult event) throws Exception {
        // Closes both dialogs, calls onBackupFinished and turns autobackup off, which also updates
        // the model.
        dismissAllProgress();
        onBackupFinished();
        setAutobackupChecked(false);
    }

    private void handleAutobackupEvent(SnapshotController.BackupStatusResult event) throws Exception {
        setAutobackupChecked(event.isEnabled());
    }

    private void handleDismissEvent(SnapshotController.CancelResult event) throws Exception {
        onRestoreFinished();
    }

    private void onAutobackupToggled(View view) {
        // Reads the switch after the click has already flipped it.
        actionSubject.onNext(new SnapshotController.BackupCheckEvent(autobackupSwitch.isChecked()));
    }

    private void onBackupClicked(View view) {
        actionSubject.onNext(new SnapshotController.BackupEvent());
    }

    private void onRestoreClicked(View view) {
        // The restore button emits a CancelEvent.
        actionSubject.onNext(new SnapshotController.CancelEvent());
    }

    protected void showBackupProgress(String title, Progress progress) {
        // The dialog is created on the first progress result: max set to the total, not
        // cancelable, determinate. Later results only move the bar, and title changes are ignored
        // until the dialog is dismissed. For example, a first result with total 200 shows a bar
        // with max 200, and a later one with current 120 sets it to 120. Both long values are cast
        // to int.
        if (backupProgressDialog == null) {
            DialogManager.ProgressConfig dialogConfig = new DialogManager.ProgressConfig();
            dialogConfig.max = (int) progress.getTotal();
            dialogConfig.cancelable = false;
            dialogConfig.indeterminate = false;
            dialogConfig.title = title;
            backupProgressDialog = ServiceLocator
                    .getDialogManager()
                    .showProgressDialog(this, dialogConfig);
        } else {
            backupProgressDialog.setProgress((int) progress.getCurrent());
        }
    }


    protected void showRestoreProgress(String title) {
        // Created only once; while a restore dialog is open, a new title is ignored.
        if (restoreProgressDialog == null) {
            restoreProgressDialog = ServiceLocator.getDialogManager().showIndeterminateProgress(this, null, title);
        }
    }

    protected void setAutobackupChecked(boolean checked) {
        // setChecked does not fire the switch's click listener, so this sends no BackupCheckEvent
        // back.
        autobackupSwitch.setChecked(checked);
        viewModel.setAutoBackup(checked);
        updateUi(viewModel);
    }


    protected void dismissAllProgress() {
        dismissRestoreProgress();
        dismissBackupProgress();
    }

    protected void dismissBackupProgress() {
        if (backupProgressDialog != null) {
            backupProgressDialog.dismiss();
            backupProgressDialog = null;
        }
    }

    protected void dismissRestoreProgress() {
        if (restoreProgressDialog != null) {
            restoreProgressDialog.dismiss();
            restoreProgressDialog = null;
        }
    }

    /**
     * Binds the results of the view model to the screen, one handler
     * per result type.
     *
     * @param events the results emitted by the view model, observed on the UI thread.
     */
    protected void bindEvents(Observable<SnapshotController.SnapshotResult> events) {

        // Each ofType filter subscribes to the same shared stream, and errors are logged through
        // RxUtils.LOG_ERROR. Every subscription joins the disposables of the lifecycle state
        // current when bindEvents runs.
        getLifecycleDisposable().add(events
                .ofType(SnapshotController.MessageResult.class)
                .subscribe(
                        this::handleShowMessageEvent,
                        RxUtils.LOG_ERROR));

        getLifecycleDisposable().add(events
                .ofType(SnapshotController.LoadingResult.class)
                .subscribe(
                        event -> this.handleRestoreStartEvent(event),
                        RxUtils.LOG_ERROR));

        getLifecycleDisposable().add(events
                .ofType(SnapshotController.ProgressResult.class)
                .subscribe(
                        event -> handleProgressEvent(event),
                        RxUtils.LOG_ERROR));

        getLifecycleDisposable().add(events
                .ofType(SnapshotController.ErrorResult.class)
                .subscribe(
                        event -> handleMessageEvent(event),
                        RxUtils.LOG_ERROR));

        getLifecycleDisposable().add(events
                .ofType(SnapshotController.IdleResult.class)
                .subscribe(
                        event -> handleCancelledEvent(event),
                        RxUtils.LOG_ERROR));

        getLifecycleDisposable().add(events
                .ofType(SnapshotController.BackupStatusResult.class)
                .subscribe(
                        event -> handleAutobackupEvent(event),
                        RxUtils.LOG_ERROR));

        getLifecycleDisposable().add(events
                .ofType(SnapshotController.CancelResult.class)
                .subscribe(
                        event -> handleDismissEvent(event),
                        RxUtils.LOG_ERROR));
    }

    protected void setupAutobackupSwitch(boolean value) {
        // Must run after setContentView, since the switch is looked up in the inflated layout.
        autobackupSwitch = findViewById(R.id.snapshot_page_autobackup_switch);
        autobackupSwitch.setChecked(value);
        autobackupSwitch.setOnClickListener(view -> onAutobackupToggled(view));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 6 is handled. The picked ids are read from the result
        // extras; only the first id is restored, and a null or empty array is ignored.
        if (requestCode == 6 && resultCode == RESULT_OK) {

            long[] itemIds = data.getExtras().getLongArray("AndroidPickItemsFromSource_itemIds");

            if ((itemIds != null) && (itemIds.length > 0)) {
                long id = itemIds[0];
                actionSubject.onNext(new SnapshotController.RestoreEvent(id));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NotificationAnalytics.trackClickFromIntent(getIntent());
        setContentView(R.layout.act_snapshot_backup);
        findViewById(R.id.snapshot_backup).setOnClickListener(view -> onBackupClicked(view));
        findViewById(R.id.snapshot_restore).setOnClickListener(view -> onRestoreClicked(view));

        // The controller must exist before the switch is set up, because its isRunning value
        // becomes the switch's initial state.
        viewModel = createViewModel();
        setupAutobackupSwitch(viewModel.isRunning());
        updateUi(viewModel);

        // share() lets the seven typed subscriptions in bindEvents use a single subscription to
        // the controller's results.
        Observable<SnapshotController.SnapshotResult> shared = viewModel
                .events()
                .observeOn(MainThreadScheduler.mainThread())
                .share();

        // Results are bound before the first StateEvent is sent.
        bindEvents(shared);

        // the first event sent to the view model is the permissions status
        actionSubject.onNext(new SnapshotController.StateEvent(hasPermissions()));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        viewModel = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           final String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked. A StateEvent(true) is sent only when hasPermissions now
        // holds; a denial sends nothing.
        if (hasPermissions()) {
            actionSubject.onNext(new SnapshotController.StateEvent(true));
        }
    }

}
