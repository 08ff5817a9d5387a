/*
 * Runs a delayed content check for one refreshable source through WorkManager. scheduleValidation
 * stores the source id in the input data and enqueues a one-off request under a unique name. When
 * that request runs, doWork builds a validation Callable, choosing the validator by whether the
 * server reports the validation-status API. It runs the Callable on a shared single-thread
 * executor while the worker thread waits for its Boolean, and the source is resolved from the id
 * through the controller's connector.
 */
package com.gallavio.android.work.media;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ContentValidationWithGetMediaApi;
import com.gallavio.client.controller.FeatureEnabledChecker;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.util.Log;

import app.wiring.AppFactory;

import app.sync.refresh.RefreshablePlugin;
import app.sync.refresh.SourceRegistry;

import io.reactivex.Single;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import io.reactivex.schedulers.Schedulers;

/**
 * Class that utilizes Workmanager library to perform delayed content validation
 */
public class ContentValidationWorker extends Worker {
    /**
     * Static and single-threaded, so validations from all worker instances run one after another.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(1);

    public ContentValidationWorker(
            @NonNull Context appContext,
            @NonNull WorkerParameters params) {
        super(appContext, params);
    }

    /**
     * t is both logged as a type name and passed as the source id read back by
     * getRefreshablePlugin.
     */
    public static void scheduleValidation(int t) {
        String type = SourceRegistry.typeName(t);
        Log.debug("ContentValidationWorker", () -> "Scheduling delayed content validation for " + type);

        Data.Builder builder = new Data.Builder();
        builder.putInt("REFRESHABLE_PLUGIN_EXTRA", t);
        Data data = builder.build();

        Constraints workConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(ContentValidationWorker.class)
                .addTag("ContentValidationWork")
                .setInputData(data).setConstraints(workConstraints)
                .setInitialDelay(10L, TimeUnit.SECONDS)
                .build();

        // REPLACE cancels a request still pending under this name, so only the latest call
        // survives: scheduling source 3 and then source 5 within the 10 s delay runs validation
        // for 5 only.
        WorkManager.getInstance().enqueueUniqueWork("ContentValidationWork",
                ExistingWorkPolicy.REPLACE, workRequest
        );
    }

    private Controller getController() {
        return AppInitializer.getInstanceCompat(getApplicationContext()).getController();
    }

    private FeatureEnabledChecker getServerCaps() {
        return new FeatureEnabledChecker(ServerCaps.fromController(getController()));
    }

    private Callable<Boolean> createValidationTask() {
        // Checked on each call, so a change in server capabilities takes effect on the next run.
        boolean newValidationApiEnabled = getServerCaps().checkFeature(ServerCaps.Feature.GET_VALIDATION_STATUS_API);
        if (newValidationApiEnabled) {
            return AppFactory.createContentValidator(getRefreshablePlugin());
        } else {
            return new ContentValidationWithGetMediaApi(getRefreshablePlugin(), getController());
        }
    }

    @Nullable
    private RefreshablePlugin getRefreshablePlugin() {
        // The key check means the default 0 is never used; without the key the plugin is null and
        // is handed to the validator as such.
        if (getInputData().getKeyValueMap().containsKey("REFRESHABLE_PLUGIN_EXTRA")) {
            int sourceId = getInputData().getInt("REFRESHABLE_PLUGIN_EXTRA", 0);
            return getController().getConnector().getSourceById(sourceId);
        }

        return null;
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // blockingGet holds the worker thread until the task finishes on the executor; an error
        // from the task surfaces here as an exception.
        boolean success = Single.fromCallable(createValidationTask())
                .subscribeOn(Schedulers.from(executor))
                .blockingGet();

        if (success) {
            return ListenableWorker.Result.retry();
        }

        return ListenableWorker.Result.success();
    }
}
