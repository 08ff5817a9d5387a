/*
 * Backs up the device call log as a snapshot file through SnapshotBackupController, supplying a
 * loader that reads the calls through CallLogRepository, a file name built from a fixed prefix and
 * the device, a state handler and an info store. The state handler ties the backup state to both
 * the call log permission and the configuration's call log auto-backup flag; the info store keeps
 * the last backup's time and entry count in the notifier under a fixed key, and returns null when
 * none is stored.
 */
package com.gallavio.android.controller.snapshotbackup;

import android.content.Context;

import app.permissions.Permissions;

import com.gallavio.android.controller.CallLogSnapshot;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.dal.CallLogRepository;

import io.reactivex.Single;

public class CallLogBackupController extends SnapshotBackupController<CallLogSnapshot> {

    public CallLogBackupController(Context context) {
        super(context, () -> createSnapshots(context), CallLogBackupController::fileName,
                new CallLogStateHandler(context), new CallLogInfoStore());
    }

    /**
     * A new repository is built on each call, which the base class makes once per backup run.
     */
    private static Single createSnapshots(Context context) {
        CallLogRepository callLogRepository = new CallLogRepository(context);
        return callLogRepository.getCallLogs().map(CallLogSnapshot::new);
    }

    private static String fileName() {
        return buildFileName("Call_Log", "callbk");
    }

    private static class CallLogInfoStore implements SnapshotBackupController.InfoStore<CallLogSnapshot> {

        @Override
        public void saveInfo(SnapshotBackupInfo info) {
            Controller.getInstance().getNotifier().put(
                "CALL_LOG_LAST_BACKUP_STORE_KEY",
                info);
        }

        @Override
        public SnapshotBackupInfo loadInfo() {
            return Controller.getInstance().getNotifier()
                    .getOptional("CALL_LOG_LAST_BACKUP_STORE_KEY",
                            SnapshotBackupInfo.class)
                    .orElse(null);
        }

        @Override
        public SnapshotBackupInfo createInfo(CallLogSnapshot snapshot) {
            // The time is taken when the info is built, which the base class does right after the
            // file is written and imported; for example, a log of 120 calls stores the current
            // time and 120.
            return new SnapshotBackupInfo(System.currentTimeMillis(),
                    snapshot.getEntries().size());
        }
    }

    private static class CallLogStateHandler
            implements SnapshotBackupController.StateHandler2 {

        Context context;
        Configuration configuration;

        public CallLogStateHandler(Context context) {
            this.context = context;
            configuration = Controller.getInstance().getConfiguration();
        }

        /**
         * Both must hold: with auto-backup on but the permission revoked this returns false, and
         * isRunning on the snapshot controller follows it.
         */
        @Override
        public boolean isBackupEnabled() {
            boolean hasPermission = Permissions.PermissionChecker.of(context).hasCallLogPermission();
            boolean isAutobackup = configuration.isCallLogAutobackupEnabled();
            return hasPermission && isAutobackup;
        }

        @Override
        public void setBackupEnabled(boolean value) {
            configuration.setCallLogAutobackupEnabled(value);
            configuration.notifyConfigurationChanged();
        }

        @Override
        public void clear() {
            // Resets the call log part of the snapshot backup state (its auto-backup setting);
            // other kinds are left untouched.
            configuration.setCallLogAutobackupEnabled(false);
        }

        /**
         * True only when auto-backup is switched on while the call log permission is missing; with
         * the permission granted it returns false.
         */
        @Override
        public boolean canBackup() {
            boolean hasNoPermission = !Permissions.PermissionChecker.of(context).hasCallLogPermission();
            boolean isAutobackup = configuration.isCallLogAutobackupEnabled();
            return hasNoPermission && isAutobackup;
        }
    }
}
