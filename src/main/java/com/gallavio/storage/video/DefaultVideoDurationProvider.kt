/*
 * Supplies video durations by handing both File and Uri lookups to the utilities object fetched
 * from ServiceLocator on every call.
 */
package com.gallavio.storage.video

import android.net.Uri
import app.platform.ServiceLocator
import java.io.File

class DefaultVideoDurationProvider : VideoDurationProvider {
    override fun getFileDuration(file: File): Long? {
        return ServiceLocator.getUtils().getDurationFromFile(file)
    }

    override fun getUriDuration(uri: Uri): Long? {
        return ServiceLocator.getUtils().getDurationFromUri(uri)
    }
}
