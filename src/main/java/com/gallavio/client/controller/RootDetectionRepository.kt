/*
 * Reports a device as rooted using RootBeer checks, except on emulators, which always count as not
 * rooted.
 */
package com.gallavio.client.controller

import android.content.Context
import com.google.firebase.crashlytics.internal.common.CommonUtils
import com.scottyab.rootbeer.RootBeer

class RootDetectionRepository(
    private val context: Context
) : RootCheck {

    override fun isRooted(): Boolean {
        val safe = CommonUtils.isEmulator(context)
        // RootBeer is created only off emulators, and the checks stop at the first positive
        // result.
        return !safe && RootBeer(context).let {
            it.detectRootManagementApps() || it.checkForSuBinary() || it.checkSuExists()
        }
    }
}
