package com.gallavio.upload.sapi

import io.reactivex.Single

/**
 * The endpoint arrives asynchronously, so callers must subscribe to read it.
 */
interface UploadUrlProvider {
    /**
     * Get the upload endpoint
     */
    fun getUploadUrl():Single<String>
}
