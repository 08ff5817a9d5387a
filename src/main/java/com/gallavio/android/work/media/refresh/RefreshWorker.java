/*
 * Refreshes the plugins whose int ids arrive in the input data, through the controller's refresh
 * trigger, optionally forced. doWork records background-refresh and device details in analytics
 * and stores TRUE under a background-refresh key in the notifier. It then runs doRefresh on a
 * single-thread executor shared by all instances and blocks the worker thread until doRefresh
 * returns. The trigger's boolean is an error flag: true maps to failure, false to success.
 */
package com.gallavio.android.work.media.refresh;

import android.content.Context;
import android.os.Build;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.analytics.AnalyticsHolder;

import com.gallavio.analytics.constants.AppInfoKey;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import schedulers.AppSchedulers;

import app.sync.refresh.RefreshablePlugin;

public class RefreshWorker extends Worker {
    private static final String LOG_TAG = "RefreshWorker";

    private static final String WORK_EXTRA_FORCED = "WORK_EXTRA_FORCED";
    private static final String WORK_EXTRA_REFRESHABLE_PLUGINS = "WORK_EXTRA_REFRESHABLE_PLUGINS";
    /**
     * Notifier key set to TRUE at the start of each run.
     */
    private static final String KEY_BACKGROUND_REFRESH_WORKING = "STORE_KEY_BACKGROUND_REFRESH_WORKING";

    /**
     * One thread, so refreshes from overlapping workers run one after another.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(1);

    public RefreshWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * An absent flag means not forced.
     */
    private boolean isForced() {
        return getInputData().getBoolean(WORK_EXTRA_FORCED, false);
    }

    private String startMessage() {
        return String.format("%s with tag '%s'", "Received request to start work", getTags());
    }
    private String completedMessage() {
        return String.format("%s with tag '%s' completed", "Work", getTags());
    }

    private String refreshStartedMessage() { return String.format("%s for tag '%s' started", "Refresh request", getTags()); }
    private String refreshCompletedMessage() { return String.format("%s for tag '%s' completed", "Refresh request", getTags()); }

    /**
     * The finally block logs completion even when refresh throws.
     */
    private boolean doRefresh() {
        Log.debug(LOG_TAG, () -> refreshStartedMessage());
        try {
            return getController().getRefreshTrigger().refresh(isForced(), getRefreshablePlugins());
        } finally {
            Log.debug(LOG_TAG, () -> refreshCompletedMessage());
        }
    }

    /**
     * Resolves each id through the connector, keeping input order; for example, ids [3, 7] give
     * two plugins, 3 then 7. The input must contain the id array, because Data.getIntArray returns
     * null for a missing key and the loop would then throw.
     */
    private List<RefreshablePlugin> getRefreshablePlugins() {
        List<RefreshablePlugin> plugins = new ArrayList<>();
        for (int plugin : getInputData().getIntArray(WORK_EXTRA_REFRESHABLE_PLUGINS)) {
            plugins.add(getController().getConnector().getSourceById(plugin));
        }

        return plugins;
    }

    private Controller getController() {
        return AppInitializer.getInstanceCompat(getApplicationContext()).getController();
    }

    @Override
    public Result doWork() {
        Log.debug(LOG_TAG, () -> startMessage());

        AnalyticsHolder.monitor.setAppInfoText(AppInfoKey.BACKGROUND_REFRESH, String.valueOf(true));
        // Manufacturer and model, joined by a space.
        AnalyticsHolder.monitor.setAppInfoText(AppInfoKey.USER_DEVICE, Build.MANUFACTURER + " " + Build.MODEL);

        // Set before the refresh starts, so it is visible while the refresh runs.
        getController().getNotifier().put(KEY_BACKGROUND_REFRESH_WORKING, Boolean.TRUE);
        try {
            // blockingGet rethrows any exception from doRefresh. The finally block still logs
            // before it propagates.
            Boolean hasError = Single.fromCallable(this::doRefresh)
                    .subscribeOn(AppSchedulers.fromExecutor(executor))
                    .blockingGet();
            return hasError ? Result.failure() : Result.success();
        } finally {
            Log.debug(LOG_TAG, () -> completedMessage());
        }
    }
}
