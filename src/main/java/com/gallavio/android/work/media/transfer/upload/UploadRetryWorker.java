/*
 * Retries transfers for the PendingUploadRepository after a delay. retryScheduler returns a
 * RetryScheduler whose calls enqueue a one-time request with that initial delay. When the request
 * runs, the worker wraps the repository in a TransferTrigger and calls scheduleNow. Each retry
 * call adds another request; none are unique or replaced.
 */
package com.gallavio.android.work.media.transfer.upload;

import android.content.Context;

import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.WorkerParameters;

import com.gallavio.transfer.TransferTrigger;
import com.gallavio.transfer.upload.PendingUploadRepository;

import java.util.concurrent.TimeUnit;

import transfer.RetryScheduler;

public class UploadRetryWorker extends Worker {

    public UploadRetryWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    // region RetryScheduler
    public static RetryScheduler retryScheduler() {
        // Adapts the RetryScheduler callback (delay, unit) to enqueueRetry.
        return (delay, unit) -> retry(delay, unit);
    }

    private static void retry(int delay, TimeUnit unit) {
        enqueueRetry(delay, unit);
    }

    /**
     * The request runs no earlier than the given delay; for example, (2, MINUTES) means at least
     * two minutes from now. Every request carries the tag "UploadRetryWork".
     */
    public static void enqueueRetry(int delay, TimeUnit unit) {
        WorkRequest workRequest = new OneTimeWorkRequest.Builder(UploadRetryWorker.class)
                .addTag("UploadRetryWork")
                .setInitialDelay(delay, unit)
                .build();

        WorkManager.getInstance().enqueue(workRequest);
    }
    // endregion

    @Override
    public Result doWork() {
        PendingUploadRepository repository = PendingUploadRepository.getInstance(getApplicationContext());
        TransferTrigger trigger = TransferTrigger.of(repository);
        trigger.scheduleNow();

        // Success is returned once scheduleNow returns, so WorkManager's own retry backoff is
        // never used for this request.
        return Result.success();
    }
}
