package com.gallavio.transfer.service;

import android.app.Service;
import android.content.Intent;

import com.gallavio.transfer.RetryPolicy;
import com.gallavio.util.Log2;
import com.gallavio.util.NotificationProvider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A foreground service that runs its transfer off the main thread under its own notification and
 * stops when the run ends. Subclasses supply the name, the transfer run, the notification and its id.
 */
public abstract class TransferService extends Service {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    protected abstract String getServiceName();

    protected abstract RetryPolicy createRetryPolicy();

    protected abstract NotificationProvider createNotificationProvider();

    protected abstract int getNotificationId();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(getNotificationId(), createNotificationProvider().get());
        RetryPolicy policy = createRetryPolicy();
        executor.execute(() -> {
            try {
                policy.execute();
            } catch (Exception error) {
                Log2.error(getServiceName(), () -> "Transfer failed: " + error);
            } finally {
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        stopForeground(true);
        super.onDestroy();
    }
}
