/*
 * Two states an upload can be in: running or finished.
 */
package com.gallavio.upload.model

enum class UploadStatus {
    IN_PROGRESS,
    COMPLETED
}
