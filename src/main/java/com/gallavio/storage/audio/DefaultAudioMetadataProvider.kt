/*
 * Reads metadata by passing each lookup to the utilities object that ServiceLocator returns,
 * fetching that object again on every call.
 */
package com.gallavio.storage.audio

import android.net.Uri
import app.platform.ServiceLocator
import java.io.File

class DefaultAudioMetadataProvider : AudioMetadataProvider {

    override fun getMetadataForFile(file: File) = ServiceLocator.getUtils().getMusicMetadataFromFile(file)

    override fun getMetadataForUri(uri: Uri) = ServiceLocator.getUtils().getMusicMetadataFromUri(uri)

}
