/*
 * SMS snapshot controller: backup goes to an SMS backup controller, and restore parses the JSON,
 * imports the messages through the SMS repository and reports progress and then success.
 */
package com.gallavio.android.controller;

import android.content.Context;

import app.family.SnapshotJson;

import com.gallavio.android.controller.snapshotbackup.SmsBackupController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupController;
import com.gallavio.dal.SmsRepository;
import com.gallavio.util.Progress;

import io.reactivex.Observable;

public class SMSSnapshotController extends SnapshotController<SMSSnapshot> {

    private SmsRepository smsRepository;

    public SMSSnapshotController(Context context, Observable<SnapshotEvent> eventEmitter) {
        super(context, eventEmitter);
        this.smsRepository = new SmsRepository(context);
    }

    @Override
    protected SnapshotBackupController<SMSSnapshot> createBackupController(Context context) {
        return new SmsBackupController(context);
    }

    @Override
    protected SnapshotRestoreController<SMSSnapshot> createRestoreController() {
        // The bound method references read smsRepository and localizer when a restore runs, not
        // when the restore controller is built.
        return new SnapshotRestoreController<>(this::parseSmsSnapshot, this::restoreSms);
    }

    private SnapshotResult createRestoreProgress(Progress progress) throws Exception {
        return new ProgressResult(localizer.getString("sms_backup_loading_restore"), progress);
    }

    private SMSSnapshot parseSmsSnapshot(String json) {
        return SnapshotJson.parseSmsSnapshot(json);
    }

    /**
     * Each Progress from importEntries becomes a ProgressResult with the loading text; the
     * snapshot_restore_success warning follows only once the import completes, so a failed import
     * ends without it.
     */
    private Observable<SnapshotResult> restoreSms(SMSSnapshot smsSnapshot) {
        return smsRepository.importEntries(smsSnapshot.getEntries())
                .map(this::createRestoreProgress)
                .concatWith(Observable.just(new WarningResult(localizer.getString("snapshot_restore_success"))));
    }
}
