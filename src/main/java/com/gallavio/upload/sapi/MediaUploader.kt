/*
 * Declares the upload operations for one Item: starting a cancelable upload from a stream of known
 * length, and reporting the estimated and already-uploaded sizes as Singles, each able to throw
 * SAPIException.
 */
package com.gallavio.upload.sapi

import com.gallavio.media.model.Item
import com.gallavio.sapi.SAPIException
import com.gallavio.upload.model.ICancelableUpload

import io.reactivex.Single

import java.io.InputStream

interface MediaUploader {

    @Throws(SAPIException::class)
    fun startUpload(item: Item, inputStream: InputStream, acceptAsyncUpload: Boolean, contentLength: Long): ICancelableUpload

    @Throws(SAPIException::class)
    fun estimateUploadSize(item: Item): Single<Long>

    @Throws(SAPIException::class)
    fun getUploadedSize(item: Item): Single<Long>
}
