/*
 * Periodically sets a random favourite picture as the lock-screen wallpaper through WorkManager.
 * schedulePeriodicWork enqueues the daily request under a unique name and a tag, and cancelWork
 * cancels by that same tag. doWork runs in the background to pick and apply the picture, asking
 * for a retry when none is available.
 */
package com.gallavio.android.work.lockscreen;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.gallavio.android.AppInitializer;
import com.gallavio.util.Log;

import wallpaper.FavoritePicturePicker;

import app.wiring.AppFactory;

import java.util.concurrent.TimeUnit;

public class LockScreenWorker extends Worker {

    public LockScreenWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void schedulePeriodicWork(@NonNull final Context context) {
        Log.info("LockScreenWorker", () -> "Scheduling work");

        // KEEP leaves an already scheduled request in place, so calling this on every start does
        // not reset the 24-hour period; each run also waits for a connected network.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("LockScreenUniqueWorkName",
                ExistingPeriodicWorkPolicy.KEEP, new PeriodicWorkRequest.Builder(LockScreenWorker.class, 24L, TimeUnit.HOURS)
                        .addTag("LockScreenWork")
                        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .build());
    }

    public static void cancelWork(@NonNull final Context context) {
        Log.debug("LockScreenWorker", () -> "Cancelling all pending workers");
        // Cancels by the tag added in schedulePeriodicWork, which covers the unique periodic
        // request.
        WorkManager.getInstance(context).cancelAllWorkByTag("LockScreenWork");
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.info("LockScreenWorker", () -> "Running work");

        // called for its initialization side effect only
        AppInitializer.getInstance();

        // The picker is built fresh on each run, so no state carries over between runs.
        FavoritePicturePicker favoritePosicker = new FavoritePicturePicker(getApplicationContext(), AppFactory.createSubscriptionSapi(), AppFactory.createServiceProvider(getApplicationContext().getApplicationContext()));
        Bitmap wallpaper = favoritePosicker.pickRandomFavorite();
        if (wallpaper == null){
            Log.info("LockScreenWorker", () -> "Random favorite picture is null, rescheduling work");
            // Retry makes WorkManager run this work again after its backoff instead of waiting for
            // the next period.
            return ListenableWorker.Result.retry();
        }
        favoritePosicker.setLockScreenWallpaper(wallpaper);

        Log.info("LockScreenWorker", () -> "Change!!");
        return ListenableWorker.Result.success();
    }
}
