package com.gallavio.storage.video

import android.net.Uri
import java.io.File

/**
 * A provider for video duration from [File] and [Uri] references.
 */
interface VideoDurationProvider {

    /**
     * Get the duration of the file.
     *
     * @param file the [File] to get duration from.
     * @return the duration.
     */
    fun getFileDuration(file: File): Long?

    /**
     * Get the duration of the Uri.
     *
     * @param uri the [Uri] to get duration from.
     * @return the duration.
     */
    fun getUriDuration(uri: Uri): Long?
}
