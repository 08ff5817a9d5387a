package com.gallavio.upload.model

import ag.c_2
import com.gallavio.sapi.ErrorWrapper
import java.io.Serializable

/**
 * error defaults to null, so an instance without that field can still be created.
 */
data class RemoteBinaryLengthError(
        @c_2("error") val error: ErrorWrapper? = null): Serializable
