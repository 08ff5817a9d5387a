/*
 * Uses WorkManager to wake the process when a suitable network becomes available; the work itself
 * only logs. networkListener turns each network status change into an enqueue call. CONNECTED_WIFI
 * requests an unmetered network, and every other status requests any connected network. If the app
 * is not initialized when the work runs, the worker starts initialization, waits ten seconds, and
 * reports success either way.
 */
package com.gallavio.android.work.media.transfer;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.WorkerParameters;

import com.gallavio.android.AppInitializer;
import com.gallavio.network.NetworkStatus;
import com.gallavio.util.Log;

import app.transfer.WakeupScheduler;

public class TransferNetworkWakeUp extends Worker {
    private static final String LOG_TAG = "TransferNetworkWakeUp";

    public TransferNetworkWakeUp(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Each status change enqueues a new request without a unique name, so several pending requests
     * can accumulate.
     */
    private static void onNetworkStatusChanged(NetworkStatus networkStatus) {
        if (NetworkStatus.CONNECTED_WIFI.equals(networkStatus)) {
            enqueue(NetworkType.UNMETERED);
        } else {
            enqueue(NetworkType.CONNECTED);
        }
    }

    public static void enqueue(NetworkType networkType) {
        WorkRequest workRequest = new OneTimeWorkRequest.Builder(TransferNetworkWakeUp.class)
                .addTag("TransferNetworkWakeUp")
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(networkType).build())
                .build();

        WorkManager.getInstance().enqueue(workRequest);
    }

    public static WakeupScheduler networkListener() {
        return TransferNetworkWakeUp::onNetworkStatusChanged;
    }

    @Override
    public Result doWork() {
        // getInstance is called only for its side effect of starting initialization; its result is
        // discarded.
        if(!AppInitializer.isInitialized()) {
            AppInitializer.getInstance();
            Log.debug(LOG_TAG, () -> notInitializedMessage());

            // Give the app time to finish initializing
            try {
                //noinspection BusyWait
                Thread.sleep(10 * 1000);
            } catch (InterruptedException ignored) {}
        }

        Log.debug(LOG_TAG, () -> wakeUpMessage());

        return Result.success();
    }

    private static String notInitializedMessage() {
        return "App was not initialized";
    }

    private static String wakeUpMessage() {
        return "Waked up";
    }
}
