package com.gallavio.upload.model

import io.reactivex.Flowable

/**
 * A prepared upload: startUpload runs it and emits its results, cancelUpload stops it.
 */
interface ICancelableUpload {
    fun startUpload(): Flowable<UploadResult>
    fun cancelUpload()
}
