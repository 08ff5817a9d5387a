/*
 * Looks up a MediaCodec's input buffer by index, asking the codec on each call on API 21 and up,
 * and below that indexing the buffer array captured once in the constructor.
 */
package ly.img.android.pesdk.backend.decoder.media

import android.media.MediaCodec

import java.nio.ByteBuffer

class InputBufferCompat {
    var currentDecoder: MediaCodec
    private val decoderInputBuffers: Array<ByteBuffer>?

    constructor(currentDecoder: MediaCodec) : super() {
        this.currentDecoder = currentDecoder
        decoderInputBuffers = if (android.os.Build.VERSION.SDK_INT < 21) {
            currentDecoder.inputBuffers
        } else {
            null
        }
    }

    operator fun get(index: Int): ByteBuffer? {

        // Get a new buffer for the input data or null
        return if (index >= 0) {
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                currentDecoder.getInputBuffer(index)
            } else {
                decoderInputBuffers!![index]
            }
        } else {
            null
        }
    }
}
