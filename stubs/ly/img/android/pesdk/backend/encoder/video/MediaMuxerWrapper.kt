// Stand-in for the IMG.LY SDK's MediaMuxerWrapper (outside code): android's MediaMuxer shared by the
// encoders of one export. It starts once every encoder added its track; samples go to the muxer.
package ly.img.android.pesdk.backend.encoder.video

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import java.nio.ByteBuffer

class MediaMuxerWrapper(private val muxer: MediaMuxer) {
    private val encoders = LinkedHashSet<NativeCodecEncoder>()
    private val tracks = HashMap<NativeCodecEncoder, Int>()

    @Volatile
    private var started = false

    @Synchronized
    fun addEncoder(encoder: NativeCodecEncoder) {
        encoders.add(encoder)
    }

    fun isStarted(): Boolean = started

    /** @return the encoder's track; the muxer starts when all encoders have one */
    @Synchronized
    fun addTrack(encoder: NativeCodecEncoder, format: MediaFormat): Int {
        val track = tracks.getOrPut(encoder) { muxer.addTrack(format) }
        if (!started && tracks.keys.containsAll(encoders)) {
            muxer.start()
            started = true
        }
        return track
    }

    @Synchronized
    fun writeSampleData(track: Int, data: ByteBuffer, info: MediaCodec.BufferInfo) {
        if (started) {
            muxer.writeSampleData(track, data, info)
        }
    }
}
