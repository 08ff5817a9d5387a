/*
 * Backs up the list of user-installed apps as a snapshot by plugging four pieces into
 * SnapshotBackupController: a supplier that loads the apps, a file name builder, a state handler
 * backed by the configuration's app list auto-backup flag, and an info store kept by the notifier
 * under one fixed key. The base class calls the supplier on each backup run, writes the snapshot
 * to the named file and then asks the info store to record it.
 */
package com.gallavio.android.controller.snapshotbackup;

import android.content.Context;

import com.gallavio.android.InstalledAppsLoader;
import com.gallavio.android.controller.AppListSnapshot;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;

import io.reactivex.Single;

public class AppListBackupController extends SnapshotBackupController<AppListSnapshot> {

    public AppListBackupController(Context context) {
        super(context, () -> createSnapshots(context), AppListBackupController::fileName,
                new AppListStateHandler(), new AppListInfoStore());
    }

    /**
     * Called through the supplier on each backup run, so each run gets its own load of the user
     * apps wrapped in one AppListSnapshot.
     */
    private static Single createSnapshots(Context context) {
        return InstalledAppsLoader.loadUserApps(context).map(AppListSnapshot::new);
    }

    /**
     * Yields App_list_<model>_<device name>.appbk, the same name on each run on one device, so a
     * new backup replaces the older file in the files directory.
     */
    private static String fileName() {
        return buildFileName("App_list", "appbk");
    }

    private static class AppListInfoStore implements SnapshotBackupController.InfoStore<AppListSnapshot> {

        @Override
        public void saveInfo(SnapshotBackupInfo info) {
            Controller.getInstance().getNotifier().put(
                    "APP_LIST_LAST_BACKUP_STORE_KEY",
                    info);
        }

        @Override
        public SnapshotBackupInfo loadInfo() {
            // Returns null when nothing has been saved yet, so callers of getLastBackupInfo must
            // handle null.
            return Controller.getInstance().getNotifier()
                    .getOptional("APP_LIST_LAST_BACKUP_STORE_KEY",
                            SnapshotBackupInfo.class)
                    .orElse(null);
        }

        @Override
        public SnapshotBackupInfo createInfo(AppListSnapshot snapshot) {
            return new SnapshotBackupInfo(System.currentTimeMillis(),
                    snapshot.getEntries().size());
        }
    }

    private static class AppListStateHandler
            implements SnapshotBackupController.StateHandler2 {

        Configuration configuration;

        public AppListStateHandler() {
            configuration = Controller.getInstance().getConfiguration();
        }

        @Override
        public boolean isBackupEnabled() {
            return configuration.isAppListAutobackupEnabled();
        }

        @Override
        public void setBackupEnabled(boolean value) {
            configuration.setAppListAutobackupEnabled(value);
            configuration.notifyConfigurationChanged();
        }

        @Override
        public void clear() {
        }

        /**
         * Always false, so isBackupAllowed on this controller reports false whatever the
         * configuration says.
         */
        @Override
        public boolean canBackup() {
            return false;
        }
    }
}
