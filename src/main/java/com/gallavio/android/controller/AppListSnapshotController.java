/*
 * Snapshot controller for the installed app list: it supplies a backup controller and a restore
 * controller that parses snapshot JSON and emits the parsed list as a single result rather than
 * writing anything to the device.
 */
package com.gallavio.android.controller;

import android.content.Context;

import app.family.SnapshotJson;

import com.gallavio.android.controller.snapshotbackup.AppListBackupController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupController;

import io.reactivex.Observable;

public class AppListSnapshotController extends SnapshotController<AppListSnapshot> {

    public AppListSnapshotController(Context context, Observable<SnapshotEvent> eventEmitter) {
        super(context, eventEmitter);
    }

    @Override
    protected SnapshotBackupController<AppListSnapshot> createBackupController(Context context) {
        return new AppListBackupController(context);
    }

    @Override
    protected SnapshotRestoreController<AppListSnapshot> createRestoreController() {
        return new AppListSnapshotLoader();
    }

    /**
     * Built from two static functions, so it holds no reference to the outer controller.
     */
    private static class AppListSnapshotLoader extends SnapshotRestoreController<AppListSnapshot> {

        public AppListSnapshotLoader() {
            super(AppListSnapshotLoader::parseAppListSnapshot,
                    AppListSnapshotLoader::restoreAppList);
        }

        private static AppListSnapshot parseAppListSnapshot(String json) {
            return SnapshotJson.parseAppListSnapshot(json);
        }

        /**
         * Emits one AppListSnapshotResult carrying the whole snapshot, subscribed on the io
         * scheduler, then completes.
         */
        private static Observable<SnapshotResult> restoreAppList(AppListSnapshot appListSnapshot) {
            return Observable.just((SnapshotResult) new AppListSnapshotResult(appListSnapshot))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io());
        }
    }

    /**
     * Result with no message text, since null goes to MessageResult; callers read the restored
     * list through getSnapshot.
     */
    public static class AppListSnapshotResult extends MessageResult {

        AppListSnapshot snapshot;

        public AppListSnapshotResult(AppListSnapshot snapshot) {
            super(null);
            this.snapshot = snapshot;
        }

        public AppListSnapshot getSnapshot() {
            return snapshot;
        }
    }
}
