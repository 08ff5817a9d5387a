/*
 * Looks up a MediaCodec's output buffers by index, asking the codec directly on API 21 and up, and
 * below that reading an array snapshot.
 */
package ly.img.android.pesdk.backend.decoder.media

import android.media.MediaCodec

import java.nio.ByteBuffer

class OutputBufferCompat(private val decoder: MediaCodec) {
    private var decoderOutputBuffers: Array<ByteBuffer>? = null

    init {
        decoderOutputBuffers = if (android.os.Build.VERSION.SDK_INT < 21) {
            decoder.outputBuffers
        } else {
            null
        }
    }

    fun get(index: Int): ByteBuffer? {
        val buffer: ByteBuffer?
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            buffer = decoder.getOutputBuffer(index)
        } else {
            buffer = decoderOutputBuffers!![index]
        }
        return buffer
    }

    /**
     * The snapshot goes stale when the codec replaces its output buffers, so this re-reads it; on
     * API 21 and up it does nothing.
     */
    fun refresh() {
        if (android.os.Build.VERSION.SDK_INT < 21) {
            decoderOutputBuffers = decoder.outputBuffers
        }
    }
}
