/*
 * Wraps two lambdas, so an upload can be started as a Flowable of results and canceled separately.
 */
package com.gallavio.upload.model

import io.reactivex.Flowable

data class CancelableUpload(private val uploader: () -> Flowable<UploadResult>, private val cancelToken: () -> Unit):ICancelableUpload {
    override fun cancelUpload() = cancelToken.invoke()
    override fun startUpload() = uploader.invoke()
}
