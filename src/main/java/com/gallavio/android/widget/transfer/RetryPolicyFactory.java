package com.gallavio.android.widget.transfer;

import android.content.Context;

import app.transfer.view.TransferFactory;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.CurationInfoProvider;
import com.gallavio.transfer.RetryPolicy;

import transfer.RetryScheduler;

/**
 * Transfer runs of the upload and download services, on the engines of TransferFactory.
 */
public class RetryPolicyFactory {

    public static RetryPolicy create(Controller controller, Context context, RetryScheduler retryScheduler) {
        return TransferFactory.createDownloadEngine(controller, context.getApplicationContext(), retryScheduler)::execute;
    }

    public static RetryPolicy create(Controller controller, Context context, RetryScheduler retryScheduler,
                                     CurationInfoProvider curationInfoProvider) {
        return TransferFactory.createUploadEngine(controller, context.getApplicationContext(), retryScheduler,
                curationInfoProvider)::execute;
    }
}
