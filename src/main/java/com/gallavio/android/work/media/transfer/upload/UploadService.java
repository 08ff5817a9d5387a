/*
 * Configures the shared TransferService base for uploads by supplying its name, retry policy,
 * notification and notification id. The retry policy also receives an UploadProgressListener built
 * on this service, which the download service does not pass. The controller is looked up from the
 * AppInitializer singleton on each call, and binding returns an empty binder.
 */
package com.gallavio.android.work.media.transfer.upload;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.widget.transfer.RetryPolicyFactory;
import com.gallavio.android.widget.transfer.notification.UploadNotificationFactory;
import com.gallavio.client.controller.Controller;
import com.gallavio.transfer.RetryPolicy;
import com.gallavio.transfer.TransferScheduler;
import com.gallavio.transfer.service.TransferSchedulerFactory;
import com.gallavio.transfer.service.TransferService;
import com.gallavio.util.NotificationProvider;

import app.core.upload.UploadProgressListener;

public class UploadService extends TransferService {

    private final UploadBinder binder = new UploadBinder();

    /**
     * Each call creates a scheduler bound to this service class, so scheduled work runs in
     * UploadService.
     */
    public static TransferScheduler getScheduler(Context context) {
        return TransferSchedulerFactory.create(context, UploadService.class);
    }

    @Override
    protected String getServiceName() {
        return "UploadService";
    }

    @Override
    protected RetryPolicy createRetryPolicy() {
        // The progress listener is created fresh with this service each time a policy is built.
        return RetryPolicyFactory.create(getController(), this, UploadRetryWorker.retryScheduler(), new UploadProgressListener(this));
    }

    @Override
    protected NotificationProvider createNotificationProvider() {
        // Building is deferred to each provider call, reading the configuration then rather than
        // at service creation.
        return () -> UploadNotificationFactory.create(UploadService.this, getController().getConfiguration()).build();
    }

    private Controller getController() {
        return AppInitializer.getInstance().getController();
    }

    @Override
    protected int getNotificationId() {
        // Differs from the id DownloadService returns.
        return 987450;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder instance from the field.
        return binder;
    }

    class UploadBinder extends Binder {
    }
}
