/*
 * Call log snapshot controller: backup goes to a call log backup controller, and restore parses
 * the JSON, stores the entries through the call log repository and turns its progress into
 * results.
 */
package com.gallavio.android.controller;

import android.content.Context;

import app.family.SnapshotJson;

import com.gallavio.android.controller.snapshotbackup.CallLogBackupController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupController;
import com.gallavio.dal.CallLogRepository;
import com.gallavio.util.Progress;

import io.reactivex.Observable;

public class CallLogSnapshotController extends SnapshotController<CallLogSnapshot> {

    protected CallLogRepository callLogRepository;

    public CallLogSnapshotController(Context context, Observable<SnapshotEvent> eventEmitter) {
        super(context, eventEmitter);
        callLogRepository = new CallLogRepository(context);
    }

    @Override
    protected SnapshotBackupController<CallLogSnapshot> createBackupController(Context context) {
        return new CallLogBackupController(context);
    }

    @Override
    protected SnapshotRestoreController<CallLogSnapshot> createRestoreController() {
        // The method references are bound to this, so callLogRepository and localizer are read
        // when a restore runs, not when the restore controller is built.
        return new SnapshotRestoreController<>(this::parseCallLogSnapshot, this::restoreCallLog);
    }

    private SnapshotResult createRestoreProgress(Progress progress) throws Exception {
        return new ProgressResult(localizer.getString("sms_backup_loading_restore"), progress);
    }

    private CallLogSnapshot parseCallLogSnapshot(String json) {
        return SnapshotJson.parseCallLogSnapshot(json);
    }

    /**
     * Each Progress becomes a ProgressResult with the sms_backup_loading_restore text; the success
     * warning is emitted only after storeCallLogs completes, so an error ends the stream without
     * it.
     */
    private Observable<SnapshotResult> restoreCallLog(CallLogSnapshot callLogSnapshot) {
        return callLogRepository.storeCallLogs(callLogSnapshot.getEntries())
                .map(this::createRestoreProgress)
                .concatWith(Observable.just(new WarningResult(localizer.getString("snapshot_restore_success"))));
    }
}
