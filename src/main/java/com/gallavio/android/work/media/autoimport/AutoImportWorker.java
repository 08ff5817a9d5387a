/*
 * Imports the single content URI named in its input data with AutoImportHandler. The import runs
 * on a single-thread executor shared by all instances, and the worker thread blocks until it
 * finishes. The Single's boolean is an error flag: true gives failure, false gives success. When
 * the request carries the reschedule flag, as AutoImportScheduler's content-trigger requests do,
 * change detection is re-armed in a finally block. That re-arm happens whether the import
 * succeeds, fails or throws.
 */
package com.gallavio.android.work.media.autoimport;

import android.content.Context;
import android.net.Uri;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.NotificationController;
import com.gallavio.util.Log;

import io.reactivex.Single;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import teltador.AutoImportHandler;

import app.permissions.Permissions;

import app.platform.ServiceLocator;

import schedulers.AppSchedulers;

public class AutoImportWorker extends Worker {
    private static final String LOG_TAG = "AutoImportWorker";

    /**
     * Input keys that AutoImportScheduler fills when it builds requests.
     */
    static final String WORK_EXTRA_URI = "WORK_EXTRA_URI";
    static final String WORK_EXTRA_RESCHEDULE_CONTENT_URI = "WORK_EXTRA_RESCHEDULE_CONTENT_URI";

    /**
     * One thread, so imports from concurrently running workers execute one after another.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(1);

    public AutoImportWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private boolean isMediaAccessible() {
        return Permissions.PermissionChecker.of(getApplicationContext()).hasStoragePermission();
    }

    private Single<Boolean> processUri() {
        // A missing URI throws from inside doWork's try, so the finally block still logs and
        // re-arms before the exception leaves doWork.
        if (!getInputData().getKeyValueMap().containsKey(WORK_EXTRA_URI)) {
            throw new IllegalStateException(WORK_EXTRA_URI + " extra is missing");
        }

        Uri uri = Uri.parse(getInputData().getString(WORK_EXTRA_URI));

        AutoImportHandler handler = new AutoImportHandler(getApplicationContext());
        return handler.autoImport(uri);
    }

    private String startMessage() {
        return String.format("%s with tag '%s'", "Received request to start work", getTags());
    }
    private String completedMessage() {
        return String.format("%s with tag '%s' completed", "Work", getTags());
    }

    private NotificationController getController() { return AppInitializer.getInstance().getController().getSourceState(); }


    @Override
    public Result doWork() {
        Log.debug(LOG_TAG, () -> startMessage());
        try {
            // Without storage permission, this only shows a prompt and then still attempts the
            // import.
            if(!isMediaAccessible()) getController().showMediaBackupPermission();

            Boolean hasError = processUri().subscribeOn(AppSchedulers.fromExecutor(executor)).blockingGet();
            return hasError ? Result.failure() : Result.success();
        } finally {
            Log.debug(LOG_TAG, () -> completedMessage());

            // The default is false, so immediate and periodic requests never re-arm the change
            // trigger.
            if(getInputData().getBoolean(WORK_EXTRA_RESCHEDULE_CONTENT_URI, false)) {
                ServiceLocator.getAutoImportScheduler().scheduleImportsOnChange();
            }
        }
    }
}
