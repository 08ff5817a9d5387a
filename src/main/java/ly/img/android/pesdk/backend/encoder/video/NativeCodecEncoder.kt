package ly.img.android.pesdk.backend.encoder.video

import android.media.MediaCodec
import android.util.Log
import java.nio.ByteBuffer
import ly.img.android.pesdk.backend.decoder.MediaSource
import ly.img.android.pesdk.backend.decoder.media.InputBufferCompat
import ly.img.android.pesdk.backend.decoder.media.OutputBufferCompat
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.TerminableThread
import ly.img.android.pesdk.utils.ThreadLoop

/**
 * This class encodes the input data to the target format
 */
class NativeCodecEncoder(
        /** The used muxer. */
        private val muxer: MediaMuxerWrapper,
        private var codec: MediaCodec,
        private var timeOffset: Long,
        private var endTimeUs: Long,
        private val source: MediaSource?
) {
    private var endOfStream = false
    private var stopRequested = false

    /** The id of the used track */
    private var trackIndex = -1

    /** The buffer for samples read from the source. */
    private var sampleBuffer: ByteBuffer? = null
    /** Buffer info of the current sample. */
    private var bufferInfo = MediaCodec.BufferInfo()
    private var outputBuffers = OutputBufferCompat(this.codec)

    private val inputBuffers = lazy {
        InputBufferCompat(this.codec)
    }

    private var lastOutputTimeNs = -1L

    private val encoderThread = SingletonReference {

        TerminableThread("Encoder " + System.nanoTime()) {
            encodeLoop(it)
        }
    }

    init {
        // registers this encoder at the muxer
        muxer.addEncoder(this)
    }


    /**
     * The loop that actually encoding the track to the target format.
     *
     * @param loop the current used loop
     * @throws RuntimeException if an output buffer of the codec is null
     */
    private fun encodeLoop(loop: ThreadLoop) {
        while (loop.running && !endOfStream) {
            // Once the track is added, output waits until the muxer starts. While trackIndex is -1
            // the loop keeps dequeuing, so that INFO_OUTPUT_FORMAT_CHANGED can arrive and add the
            // track.
            if (!muxer.isStarted() && trackIndex != -1) {
                Thread.sleep(1)
                continue
            }
            val encoderOutputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0)
            if (encoderOutputBufferIndex >= 0) {
                val encodedData = outputBuffers.get(encoderOutputBufferIndex)
                        ?: throw RuntimeException("EncoderOutputBuffer $encoderOutputBufferIndex was null.")

                // Adds 999 so the value is the last nanosecond of that microsecond; 1500 µs
                // becomes 1500999 ns, which readSample divides back to 1500 µs.
                lastOutputTimeNs = bufferInfo.presentationTimeUs * 1000 + 999L

                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                } else if (bufferInfo.size != 0) {
                    // Adjust the ByteBuffer values to match BufferInfo
                    encodedData.position(bufferInfo.offset)
                    encodedData.limit(bufferInfo.offset + bufferInfo.size)
                    muxer.writeSampleData(trackIndex, encodedData, bufferInfo)
                }

                // The buffer goes back to the codec only after the muxer has written it.
                codec.releaseOutputBuffer(encoderOutputBufferIndex, false)

                // Mark the end of the stream if the codec signals it
                var isFrameEnd = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                if (isFrameEnd) {
                    endOfStream = true
                }

            } else if (encoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (stopRequested) {
                    // end the loop
                    loop.running = false
                }
            } else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers.refresh()
            } else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                val mediaFormat = codec.outputFormat

                // let's set the muxer to use our encoder format
                trackIndex = muxer.addTrack(this, mediaFormat)
            } else {
                Log.w("Encoder", "unexpected result from audioEncoder.dequeueOutputBuffer: $encoderOutputBufferIndex")
            }
        }
    }

    /**
     * Stop the encoder and is destroying the used MediaCodec instance.
     */
    private fun releaseCodec() {
        codec.stop()
        codec.release()
    }

    /**
     * This method will read the next samples from the source and
     * feed the sample to the muxer as a sideEffect.
     *
     * @param untilNs a sample at or after this time ends the stream
     * @return the presentation time in nanoseconds of the written sample, 0 if the muxer is not started, or -1 if the stream ended
     */
    fun readSample(untilNs: Long): Long {
        val source = this.source ?: return -1

        if (!muxer.isStarted()) {
            return 0
        }

        if (endOfStream) {
            return -1
        }

        var isSyncFrame = false

        var sampleBuffer = sampleBuffer
        if (sampleBuffer == null) {
            sampleBuffer = source.createSampleBuffer()
            this.sampleBuffer = sampleBuffer
            isSyncFrame = true
        }

        // Back to microseconds; the initial -1 truncates to 0, so no sample before time 0 passes
        // the skip test below.
        val lastOutputTimeNs = lastOutputTimeNs / 1000

        // Skips samples older than the last encoder output, unless end of stream is reached. On
        // the first call it also keeps pulling until a sample carries syncFrameFlag, so the copied
        // stream starts on a sync frame.
        do {
            source.pullNextSampleData(sampleBuffer, bufferInfo)
        } while (
            (bufferInfo.presentationTimeUs < lastOutputTimeNs &&
                    bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0) ||
            (isSyncFrame && bufferInfo.flags and syncFrameFlag == 0)
        )

        val pts = bufferInfo.presentationTimeUs * 1000

        val writeIt = pts < untilNs && bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0

        // A sample at or after untilNs, or the source's end, is still written, but with the
        // end-of-stream flag, and every later call returns -1.
        if (!writeIt) {
            bufferInfo.flags = bufferInfo.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
            endOfStream = true
        }

        muxer.writeSampleData(trackIndex, sampleBuffer, bufferInfo)

        return if (writeIt) pts else -1
    }

    fun feedInputUntil(untilNs: Long, loop: Boolean = false) {
        while (feedInput(untilNs, loop)) {
            // do until feed input returned nothing left
        }
    }

    /**
     * Reads and feed data to the encoder and returns true while [MediaSource] has data left
     * before [untilNs]. If not return false.
     * If [loop] is true and no data was left an end of stream signal will be sent.
     */
    fun feedInput(untilNs: Long, loop: Boolean): Boolean {
        if (endOfStream) return false
        var  foundData = false
        var  presentationTimeInNanoseconds = Long.MAX_VALUE
        if (source != null) {
            // If no input buffer is dequeued, the time stays Long.MAX_VALUE, so this returns false
            // even when the source had data.
            foundData = source.pullNextRawData { sourceInfo, rawData ->

                try {
                    // Waits up to 500000 µs; on timeout this sample is not queued.
                    val inputBufferIndex = codec.dequeueInputBuffer(500000) // 0.5sec
                    if (inputBufferIndex >= 0) {
                        // fill inputBuffers[inputBufferIndex] with valid data
                        getInputBuffers().get(inputBufferIndex)?.let { inputBuffer ->
                            inputBuffer.clear()

                            inputBuffer.put(rawData)
                            val nextSampleTimeUs = sourceInfo.presentationTimeUs
                            // timeOffset is in nanoseconds and is shifted out in microseconds;
                            // samples that land before zero are not queued.
                            val inputPresentationTime = nextSampleTimeUs - (timeOffset / 1000)

                            presentationTimeInNanoseconds = sourceInfo.presentationTimeUs * 1000 - timeOffset

                            if (inputPresentationTime >= 0) {
                                // The end-of-stream flag here makes the codec emit it on output,
                                // which ends encodeLoop.
                                if (sourceInfo.presentationTimeUs >= endTimeUs) {
                                    sourceInfo.flags = sourceInfo.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                }

                                codec.queueInputBuffer(inputBufferIndex, 0, rawData.size,
                                        inputPresentationTime, sourceInfo.flags)
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } && presentationTimeInNanoseconds < untilNs

            // The end-of-input signal is sent only when loop is true and nothing was found.
            if(loop && !foundData) {
                codec.signalEndOfInputStream()
            }
        }

        return foundData
    }

    fun signalEndOfInput() {
        // Once output has reached end of stream, no signal is sent.
        if (!endOfStream) {

            try {
                codec.signalEndOfInputStream()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Start the codec and the encoder thread.
     */
    fun start3() {
        codec.start()
        encoderThread.value.start()
    }

    fun addTrack() {
        // Adds the track at most once; source must not be null here.
        if(trackIndex < 0) {
            trackIndex = muxer.addTrack(this, source!!.format)
        }
    }

    /**
     * Stops the encoder thread and releases the codec.
     */
    fun stop() {
        // exists() avoids creating a thread just to stop it when start3 never ran.
        if (encoderThread.exists()) {
            // Set before terminating, so encodeLoop also ends on its next INFO_TRY_AGAIN_LATER.
            stopRequested = true
            // The codec is released only after the thread's terminate call, not while encodeLoop
            // may still be using it.
            encoderThread.destroy {
                it.terminate(false)
                releaseCodec()
            }
        } else {
            codec.release()
        }
    }

    private fun getInputBuffers() = inputBuffers.value

    companion object {
        private val syncFrameFlag = 1
    }
}
