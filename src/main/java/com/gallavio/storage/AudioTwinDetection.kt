/*
 * Binds twin detection to the external audio MediaStore collection, reusing
 * MediaStoreTwinDetection's lookup.
 */
package com.gallavio.storage

import android.content.ContentResolver
import android.provider.MediaStore

internal class AudioTwinDetection(contentResolver: ContentResolver)
    : MediaStoreTwinDetection(contentResolver,MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
