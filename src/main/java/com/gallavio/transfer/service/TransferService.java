package com.gallavio.transfer.service;

import android.app.Service;

import com.gallavio.transfer.RetryPolicy;
import com.gallavio.util.NotificationProvider;

/**
 * Base of the upload and download services: the members they supply (name, transfer run,
 * notification and its id). Nothing in the app starts these services (uploads and downloads run
 * as UploadWorker/DownloadWorker, started by AppInitializer's transfer triggers), so no run logic
 * is kept here.
 */
public abstract class TransferService extends Service {

    protected abstract String getServiceName();

    protected abstract RetryPolicy createRetryPolicy();

    protected abstract NotificationProvider createNotificationProvider();

    protected abstract int getNotificationId();
}
