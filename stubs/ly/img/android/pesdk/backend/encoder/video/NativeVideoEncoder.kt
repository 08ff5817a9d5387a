// Stand-in for the IMG.LY SDK's NativeVideoEncoder (outside code, a video transcoder): when the
// source needs no rendering, its samples from the trim start to the trim end are copied into the
// output with android's MediaExtractor/MediaMuxer. Rendered frames (GL surface encoding) are a
// renderer and not rebuilt: they are counted, nothing is encoded.
package ly.img.android.pesdk.backend.encoder.video

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaMuxer
import android.net.Uri
import java.nio.ByteBuffer
import ly.img.android.BitmapUtils
import ly.img.android.opengl.textures.GlTexture

class NativeVideoEncoder(
    private val inputUri: Uri?,
    private val outputPath: String,
    private val rotation: Int,
    width: Int,
    height: Int,
    fps: Int,
    bitRate: Int,
    codec: String,
    private val startTimeInNanoseconds: Long,
    private val endTimeInNanoseconds: Long,
    iFrameIntervalInSeconds: Int,
    private val forceTranscode: Boolean
) {
    private var extractor: MediaExtractor? = null
    private var muxer: MediaMuxer? = null
    private val tracks = HashMap<Int, Int>()
    private var buffer: ByteBuffer? = null
    private var encodedFrames = 0

    /** @return true if the source is copied without rendering */
    fun hasVideoSource() = inputUri != null && !forceTranscode

    /**
     * Copies the next sample of the source into the output.
     * @return its presentation time in nanoseconds, or -1 when the trim end (or the source's end) is reached
     */
    fun copyRemainingFrames(): Long {
        val extractor = extractor ?: openSource()
        val sampleTimeNs = extractor.sampleTime * 1000
        if (extractor.sampleTime < 0 || sampleTimeNs > endTimeInNanoseconds) {
            return -1
        }
        val info = MediaCodec.BufferInfo()
        val data = buffer!!
        info.size = extractor.readSampleData(data, 0)
        info.offset = 0
        info.presentationTimeUs = extractor.sampleTime - startTimeInNanoseconds / 1000
        info.flags = extractor.sampleFlags
        muxer!!.writeSampleData(tracks.getValue(extractor.sampleTrackIndex), data, info)
        extractor.advance()
        return sampleTimeNs
    }

    private fun openSource(): MediaExtractor {
        val extractor = MediaExtractor().also { this.extractor = it }
        extractor.setDataSource(BitmapUtils.getAppContext(), inputUri!!, null)
        val muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also { this.muxer = it }
        muxer.setOrientationHint(rotation)
        for (i in 0 until extractor.trackCount) {
            extractor.selectTrack(i)
            tracks[i] = muxer.addTrack(extractor.getTrackFormat(i))
        }
        buffer = ByteBuffer.allocate(1024 * 1024)
        extractor.seekTo(startTimeInNanoseconds / 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        muxer.start()
        return extractor
    }

    /** Starts a frame that shows nothing of the source (no renderer: counted only). */
    fun drawBlackFrame() {
        encodedFrames++
    }

    /** Encodes a rendered frame (no renderer: counted only). */
    fun encodeFrame(texture: GlTexture) {
        encodedFrames++
    }

    fun endFrame() {
    }

    fun finish() {
        muxer?.apply {
            stop()
            release()
        }
        muxer = null
        extractor?.release()
        extractor = null
    }
}
