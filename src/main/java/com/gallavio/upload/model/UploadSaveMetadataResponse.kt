package com.gallavio.upload.model

import ag.c_2

import com.gallavio.sapi.ErrorWrapper

import java.io.Serializable

/**
 * Only error has a default; success, id and status must be supplied.
 */
data class UploadSaveMetadataResponse(
    @c_2("error")
    val error: ErrorWrapper? = null,
    @c_2("success")
    val success: String,
    @c_2("id")
    val id: String,
    @c_2("status")
    val status: String,
) : Serializable
