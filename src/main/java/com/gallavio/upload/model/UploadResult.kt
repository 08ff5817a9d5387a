/*
 * Describes one step of an upload: either progress with a byte count, or completion with an
 * optional server response. The companion factories fix which fields each state sets.
 */
package com.gallavio.upload.model

import java.io.Serializable

data class UploadResult (
    val currentUploadStatus: UploadStatus,
    val bytesWritten: Long?,
    val serverResponse: UploadResponse? = null
) : Serializable {

    companion object {
        /**
         * Reports completion with neither a byte count nor a response, so its result equals
         * createCompletedResult(null).
         */
        fun createEmptyResult(): UploadResult {
            return UploadResult(currentUploadStatus = UploadStatus.COMPLETED, bytesWritten = null, serverResponse = null)
        }

        fun createProgressResult(bytesWritten: Long): UploadResult {
            return UploadResult(currentUploadStatus = UploadStatus.IN_PROGRESS, bytesWritten = bytesWritten)
        }

        fun createCompletedResult(serverResponse: UploadResponse?): UploadResult {
            return UploadResult(currentUploadStatus = UploadStatus.COMPLETED, bytesWritten = null, serverResponse = serverResponse)
        }
    }
}
