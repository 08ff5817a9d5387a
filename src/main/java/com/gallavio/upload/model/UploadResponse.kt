package com.gallavio.upload.model

import ag.c_2
import com.gallavio.sapi.ErrorWrapper
import java.io.Serializable

/**
 * Only error is optional. status, etag and lastupdate have no defaults.
 */
data class UploadResponse(
        @c_2("error") val error: ErrorWrapper? = null,
        @c_2("status") val itemStatus: String,
        @c_2("etag") val eTag: String,
        @c_2("lastupdate") val lastUpdate: Long
) : Serializable
