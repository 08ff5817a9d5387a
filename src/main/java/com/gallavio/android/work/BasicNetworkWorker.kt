/*
 * Base class for workers that lazily fetch the app-wide controller and build a SapiHandler from
 * its configuration on first use.
 */
package com.gallavio.android.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller
import com.gallavio.sapisync.sapi.SapiHandler

abstract class BasicNetworkWorker(context: Context, workerParams: WorkerParameters)
    : Worker(context, workerParams) {

    protected val controller: Controller by lazy {
        AppInitializer.getInstance().controller
    }

    /**
     * Reading this also initializes controller, since both constructor arguments come from
     * controller.configuration.
     */
    protected val sapiHandler: SapiHandler by lazy {
        SapiHandler(controller.configuration, controller.configuration.createCredentialsHandler())
    }

}
