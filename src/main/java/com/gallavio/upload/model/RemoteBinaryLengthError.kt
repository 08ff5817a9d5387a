/*
 * A Gson model whose only field holds an optional "error" object, null by default.
 */
package com.gallavio.upload.model

import com.google.gson.annotations.SerializedName
import com.gallavio.sapi.ErrorWrapper
import java.io.Serializable

data class RemoteBinaryLengthError(
        @SerializedName("error") val error: ErrorWrapper? = null): Serializable
