/*
 * Backs up all SMS messages as a snapshot file through SnapshotBackupController, with a loader
 * reading every message via SmsRepository, a file name of the form SMS_<model>_<device
 * name>.smsbk, a state handler and an info store. The state handler combines the SMS permission
 * with the configuration's SMS auto-backup flag, and a write to the flag is followed by a
 * configuration change notification; the info store saves the last backup's time and message count
 * in the notifier, returning null if nothing is stored.
 */
package com.gallavio.android.controller.snapshotbackup;

import android.content.Context;

import app.permissions.Permissions;

import com.gallavio.android.controller.SMSSnapshot;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.dal.SmsRepository;

import io.reactivex.Single;

public class SmsBackupController extends SnapshotBackupController<SMSSnapshot> {

    public SmsBackupController(Context context) {
        super(context, () -> createSnapshots(context), SmsBackupController::fileName,
                new SmsStateHandler(context), new SmsInfoStore());
    }

    /**
     * The loaded messages are mapped into one SMSSnapshot; if the load fails, the backup run ends
     * with that error before any file is written.
     */
    private static Single createSnapshots(Context context) {
        SmsRepository smsRepository = new SmsRepository(context);
        return smsRepository.loadAllAsync().map(SMSSnapshot::new);
    }

    private static String fileName() {
        return buildFileName("SMS", "smsbk");
    }

    private static class SmsInfoStore implements SnapshotBackupController.InfoStore<SMSSnapshot> {

        @Override
        public void saveInfo(SnapshotBackupInfo info) {
            Controller.getInstance().getNotifier().put(
                "SMS_LAST_BACKUP_STORE_KEY",
                info);
        }

        @Override
        public SnapshotBackupInfo loadInfo() {
            return Controller.getInstance().getNotifier()
                    .getOptional("SMS_LAST_BACKUP_STORE_KEY",
                            SnapshotBackupInfo.class)
                    .orElse(null);
        }

        @Override
        public SnapshotBackupInfo createInfo(SMSSnapshot snapshot) {
            // The entry count is the snapshot's size, for example 0 on a device with no messages;
            // an empty backup still records its time.
            return new SnapshotBackupInfo(System.currentTimeMillis(),
                    snapshot.getEntries().size());
        }
    }

    private static class SmsStateHandler
            implements SnapshotBackupController.StateHandler2 {

        private Context context;
        private Configuration configuration;

        public SmsStateHandler(Context context) {
            this.context = context;
            configuration = Controller.getInstance().getConfiguration();
        }

        @Override
        public boolean isBackupEnabled() {
            boolean hasPermission = Permissions.PermissionChecker.of(context).hasSmsPermission();
            // Reads the configuration from the controller on each call rather than from the field
            // cached in the constructor.
            boolean isAutobackup = Controller.getInstance().getConfiguration().isSmsAutobackupEnabled();
            return hasPermission && isAutobackup;
        }

        @Override
        public void setBackupEnabled(boolean value) {
            configuration.setSmsAutobackupEnabled(value);
            configuration.notifyConfigurationChanged();
        }

        @Override
        public void clear() {
            // Resets only the SMS part of the snapshot backup state (its auto-backup setting).
            configuration.setSmsAutobackupEnabled(false);
        }

        @Override
        public boolean canBackup() {
            // True only when the permission is missing and auto-backup is still on, the opposite
            // permission case to isBackupEnabled.
            boolean hasNoPermission = !Permissions.PermissionChecker.of(context).hasSmsPermission();
            boolean isAutobackup = Controller.getInstance().getConfiguration().isSmsAutobackupEnabled();
            return hasNoPermission && isAutobackup;
        }
    }
}
