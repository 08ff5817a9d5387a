/*
 * Audio items expose optional track metadata and a file name, and copy the metadata into a
 * StorageRecord as track fields. When the metadata is null nothing is written. When the title is
 * empty, the file name without its extension is stored as the title instead.
 */
package com.gallavio.storage.audio

import com.gallavio.client.storage.StorageRecord
import com.gallavio.util.MediaSourceHandler.MusicInfo as Metadata
import com.gallavio.util.StringUtils as StringUtil
import com.gallavio.util.setLong
import com.gallavio.util.setString

/**
 * Interface for audio local items
 */
interface AudioItem {

    val metadata: Metadata?

    val filename: String

    /**
     * Implementing classes call this to initialise their mediaType.
     */
    fun computeMediaType(): String = "audio"

    fun populateTuple(tuple: StorageRecord, toUpload: Boolean) {
        metadata?.let { metadata ->
            if (StringUtil.isEmpty(metadata.title)) {
                // Fall back to the file name when the track has no title
                val fileName = StringUtil.removeExtension(filename)
                tuple.setString("trackTitle", fileName)
            } else {
                tuple.setString("trackTitle", metadata.title)
            }
            metadata.album?.let { tuple.setString("trackAlbum", it) }
            metadata.artist?.let { tuple.setString("trackArtist", it) }
            metadata.track?.let { tuple.setString("trackNumber", it) }
            metadata.genre?.let { tuple.setString("trackGenre", it) }
            // The duration is converted with toLong because the record takes it through setLong.
            metadata.duration?.let { tuple.setLong("trackDuration", it.toLong()) }
        }

    }

}
