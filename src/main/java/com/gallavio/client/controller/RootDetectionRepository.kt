package com.gallavio.client.controller

import android.content.Context
import com.google.firebase.crashlytics.internal.common.CommonUtils
import qh.b_2

class RootDetectionRepository(
    private val context: Context
) : RootDetectionRepository2 {

    /**
     * The result is false whenever the first check returns true, and the other checks are skipped
     * in that case.
     */
    override fun isRooted(): Boolean {
        val safe = CommonUtils.x(context)
        return !safe && b_2(context).let {
            it.c() || it.d() || it.b()
        }
    }
}
