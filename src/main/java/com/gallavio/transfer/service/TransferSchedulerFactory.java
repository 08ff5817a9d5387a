package com.gallavio.transfer.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.gallavio.transfer.TransferScheduler;

/**
 * Schedulers that start a transfer service.
 */
public class TransferSchedulerFactory {

    public static TransferScheduler create(Context context, Class<? extends Service> serviceClass) {
        return () -> ContextCompat.startForegroundService(context, new Intent(context, serviceClass));
    }
}
