/*
 * Configures the shared TransferService base for downloads by supplying its name, retry policy,
 * notification and notification id. Each hook fetches the controller from the AppInitializer
 * singleton at call time instead of holding it. Binding only hands back an empty binder, so
 * clients get a connection but no methods.
 */
package com.gallavio.android.work.media.transfer.download;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.widget.transfer.RetryPolicyFactory;
import com.gallavio.android.widget.transfer.notification.DownloadNotificationFactory;
import com.gallavio.client.controller.Controller;
import com.gallavio.transfer.RetryPolicy;
import com.gallavio.transfer.TransferScheduler;
import com.gallavio.transfer.service.TransferSchedulerFactory;
import com.gallavio.transfer.service.TransferService;
import com.gallavio.util.NotificationProvider;

public class DownloadService extends TransferService {

    private final DownloadBinder binder = new DownloadBinder();

    /**
     * The scheduler is created per call and bound to this service class, so work it schedules is
     * run by DownloadService.
     */
    public static TransferScheduler getScheduler(Context context) {
        return TransferSchedulerFactory.create(context, DownloadService.class);
    }

    @Override
    protected String getServiceName() {
        return "DownloadService";
    }

    @Override
    protected RetryPolicy createRetryPolicy() {
        // The retry scheduler comes from DownloadRetryWorker; the policy gets this service as its
        // context.
        return RetryPolicyFactory.create(getController(), this, DownloadRetryWorker.retryScheduler());
    }

    @Override
    protected NotificationProvider createNotificationProvider() {
        // The lambda defers building the notification until the provider is invoked, so it uses
        // the configuration current at that moment.
        return () -> DownloadNotificationFactory.create(DownloadService.this, getController().getConfiguration()).build();
    }

    private Controller getController() {
        return AppInitializer.getInstance().getController();
    }

    @Override
    protected int getNotificationId() {
        // Differs from the id UploadService returns.
        return 4587775;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same binder instance held in the field.
        return binder;
    }

    class DownloadBinder extends Binder {
    }
}
