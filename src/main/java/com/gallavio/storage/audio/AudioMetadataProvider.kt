/*
 * Describes how audio metadata is read from a File or a content Uri; either lookup may return
 * null.
 */
package com.gallavio.storage.audio

import android.net.Uri
import com.gallavio.util.MediaSourceHandler.MusicInfo as Metadata
import java.io.File

interface AudioMetadataProvider {

    fun getMetadataForFile(file: File): Metadata?

    fun getMetadataForUri(uri: Uri): Metadata?

}
