/*
 * Runs MediaStore twin detection against the external images collection on the device.
 */
package com.gallavio.storage

import android.content.ContentResolver
import android.provider.MediaStore

internal class ImageTwinDetection(contentResolver: ContentResolver) : MediaStoreTwinDetection(
    contentResolver,
    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
)
