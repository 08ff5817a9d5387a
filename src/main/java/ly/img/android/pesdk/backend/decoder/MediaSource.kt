/*
 * Describes a source of media samples that can hand raw bytes with their buffer info to a
 * callback, or fill a given ByteBuffer, and reports its MediaFormat.
 */
package ly.img.android.pesdk.backend.decoder

import android.media.MediaCodec
import android.media.MediaFormat

import java.nio.ByteBuffer

interface MediaSource {
    fun pullNextRawData(callback: (bufferInfo: MediaCodec.BufferInfo, array: ByteArray) -> Unit): Boolean
    fun pullNextSampleData(buffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo)
    fun createSampleBuffer(): ByteBuffer
    val format: MediaFormat
}
