package com.gallavio.storage

import android.content.ContentResolver
import android.provider.MediaStore

/**
 * Twin detection against MediaStore videos on external storage.
 */
internal class VideoTwinDetection(contentResolver: ContentResolver) : MediaStoreTwinDetection(
    contentResolver,
    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
)
