/*
 * Plays a video into this OpenGL texture's surface. A background "video decoder" thread seeks,
 * decodes and renders frames, and an optional "audio decoder" thread fills the audio output
 * buffer. Callers steer playback by swapping `decoderState` for a pooled copy with changed fields.
 * The video loop reads the current state once per pass, seeks if a target is set, and drains the
 * codec until one frame is rendered. It then waits in `shouldPresentFrame` against the playback
 * clock. `playbackLock` serialises seek, pause and play with audio buffer filling, and
 * `stopDecoding` joins both threads before it releases the sources.
 */
package ly.img.android.opengl.textures

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.os.Build
import android.util.Log
import android.view.Surface
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.chunk.ObjectPool
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.utils.TerminableThread
import ly.img.android.pesdk.utils.ThreadLoop
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Video Player for PESDK.
 */
class GlVideoTexture(
    width: Int = 1,
    height: Int = 1
) : GlTextureInfo(width, height), SurfaceTexture.OnFrameAvailableListener {
    /**
     * Invoked from `onFrameAvailable` each time the SurfaceTexture reports a new frame; null means
     * nobody is notified.
     */
    private var frameCallback: (() -> Unit)? = null

    /**
     * For [setAudioEnabled]
     */
    private var audioEnabled = false

    /**
     * Written by the video thread and `stopDecoding`, and read by the audio thread and
     * `awaitDecodingFinished`. It turns true once the decoder has a surface and false when the
     * decoder runs dry or a stop is requested.
     */
    @Volatile
    private var outputAvailable = false
    /**
     * Both thread handles are set when a thread starts and nulled by `stopDecoding` and
     * `onRelease`; the `is...ThreadAlive` checks go through them.
     */
    private var videoThread: TerminableThread? = null
    private var audioThread: TerminableThread? = null
    private var frameCount = 0

    /**
     * The video loop returns at once without a video source; `audioSource` stays null when the
     * video has no audio track or creating it threw.
     */
    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null

    /**
     * Playback lock for decoder and audio player state between stop and resume
     */
    private val playbackLock = ReentrantLock(true)

    /**
     * Audio buffer lock for modifying / writing into audio stream buffer
     */
    private val audioBufferLock = ReentrantLock(true)
    /**
     * Set by the video thread after each decoded pass or when playback ends;
     * `awaitDecodingFinished` clears it and polls it.
     */
    private val decodingFinished = AtomicBoolean(false)
    /**
     * Consumed by `shouldPresentFrame` with compareAndSet, so each request releases exactly one
     * frame at or past `lastFrame`.
     */
    private val seekRequested = AtomicBoolean(false)

    /**
     * Callers never edit this in place but assign a modified pooled copy. The video thread writes
     * `seekTarget`, `presentationTime` and `seeking` into its own snapshot, so those writes stay
     * on the old instance if a copy was swapped in meanwhile.
     */
    private var decoderState = VideoDecoderState()
    private val videoTask = VideoDecodeTask()
    private val audioTask = AudioDecodeTask()
    /**
     * Set by `setPlaybackState` (exactly one of the two is true) and consumed once by the video
     * loop at the end of a pass.
     */
    private val pauseRequested = AtomicBoolean(false)
    private val playRequested = AtomicBoolean(false)

    /**
     * Runs on the crashed video thread from its uncaught exception handler: the source swaps its
     * decoder, then decoding is started again.
     */
    private fun retryWithOtherDecoder() {
        videoSource?.swapBrokenDecoder()
        startDecoderThreads()
    }

    /**
     * Picks the playback clock. An ended video freezes at `presentationTime`, enabled audio makes
     * video follow the audio position, and otherwise wall time since `startTimeInNanos` is used.
     * E.g. 40 ms after a reset the result is 40_000_000.
     */
    private fun getCurrentTimeNanos(): Long {
        val audioPlayer = audioSource

        return when {
            decoderState.ended -> decoderState.presentationTime
            audioEnabled && audioPlayer != null -> audioPlayer.getPlayTimeInNanoseconds()
            else -> System.nanoTime() - startTimeInNanos
        }
    }

    /**
     * Reset when the video thread gets its surface, and backdated by `frameTime` when a synced
     * playback restarts, so the wall clock then reads `frameTime`.
     */
    private var startTimeInNanos = System.nanoTime()
    private fun isAudioThreadAlive() = audioThread?.isRunning() == true

    private fun isVideoThreadAlive() = videoThread?.isRunning() == true
    /**
     * Starts the audio thread only on a false-to-true change with no running audio thread;
     * disabling just clears the flag, and the audio loop ends on its next check.
     */
    private fun setAudioEnabled(isEnable: Boolean) {
        if (isEnable && !audioEnabled && !isAudioThreadAlive()) {
            val thread = TerminableThread("audio decoder", audioTask)
            thread.start()
            audioThread = thread
        }
        this.audioEnabled = isEnable
    }

    /**
     * Does nothing while a video thread runs; an audio thread is started here only together with a
     * new video thread.
     */
    private fun startDecoderThreads() {
        if (!isVideoThreadAlive()) {
            val thread = TerminableThread("video decoder", videoTask)
            thread.uncaughtExceptionHandler = object : Thread.UncaughtExceptionHandler {
                override fun uncaughtException(thread: Thread, throwable: Throwable) {
                    Log.e("PESDK-Video-Decoder", "Video thread crashed, retry decoding with other decoder", throwable)
                    retryWithOtherDecoder()
                }

            }
            thread.start()
            videoThread = thread

            if (audioEnabled && !isAudioThreadAlive()) {
                val threadAudio = TerminableThread("audio decoder", audioTask)
                threadAudio.start()
                audioThread = threadAudio
            }
        }
    }

    /**
     * The video thread calls this in a spin loop until it returns true. E.g. with sync on, a frame
     * at 100_000_000 ns is held while the clock reads 90_000_000 and released once it reaches
     * 100_000_000.
     */
    private fun shouldPresentFrame(state: VideoDecoderState, presentationTimeNanos: Long): Boolean {
        return when {
            // Always present when the video is ended
            state.ended -> true
            // Always present when paused
            state.paused -> true
            // Present once the playback clock has reached the frame time
            state.sync -> {
                getCurrentTimeNanos() >= presentationTimeNanos
            }
            // From the last frame time on, present only after a seek request and reset that request
            presentationTimeNanos >= state.lastFrame -> {
                seekRequested.compareAndSet(true, false)
            }
            else -> true
        }
    }

    /**
     * Frame timestamp in nanoseconds.
     */
    fun getPresentationTime(): Long {
        // Written by the video thread into its current state snapshot.
        return decoderState.presentationTime
    }

    /**
     * Returns true if the Decoder is currently seeking.
     */
    fun isDecoderBusy() = decoderState.seeking

    /**
     * Starts or resumes playback if [isEnable] is true. Else it pauses the video.
     */
    fun setPlaybackState(locationInMicros: Long, isEnable: Boolean) {
        pauseRequested.set(!isEnable)
        playRequested.set(isEnable)
        startDecoderThreads()

        // The loop picks this target up on its next pass and seeks both sources to it.
        decoderState = VideoDecoderState.obtainCopy(decoderState).apply {
            seekTarget = locationInMicros
        }
    }

    /**
     * Unlike `stopDecoding`, this releases and drops both sources without stopping the decoder
     * threads.
     */
    fun releaseSources() {
        audioSource?.release()
        audioSource = null
        videoSource?.release()
        videoSource = null
    }

    /**
     * While `paused` is set, the loop does not clear `seekTarget`, so each pass seeks to it again
     * and shows the frame at or after it without waiting for the clock.
     */
    fun enableFrameSync() {
        decoderState = VideoDecoderState.obtainCopy(decoderState).apply {
            frameInterval = 30
            paused = true
        }
    }

    /**
     * Only clears `paused`; `frameInterval` keeps whatever value it had.
     */
    fun disableFrameSync() {
        decoderState = VideoDecoderState.obtainCopy(decoderState).apply {
            paused = false
        }
    }

    /**
     * Sets the seek target the video loop consumes on its next pass.
     */
    fun setCurrentTimestamp(timeNano: Long) {
        decoderState = VideoDecoderState.obtainCopy(decoderState).apply {
            seekTarget = timeNano
        }
    }

    /**
     * Upper limit for rendering while playing: divided by 1000 and compared to buffer times in
     * microseconds; 0 or less means no limit.
     */
    fun setLastSyncTimestamp(timeNano: Long) {
        decoderState = VideoDecoderState.obtainCopy(decoderState).apply {
            syncTime = timeNano
        }
    }

    /**
     * Lower bound while playing: e.g. 2_000_000_000 gives 2_000_000 µs, so earlier buffers are
     * released without rendering.
     */
    fun setFrameTimestamp(timeNano: Long) {
        decoderState = VideoDecoderState.obtainCopy(decoderState).apply {
            frameTime = timeNano
        }
    }

    fun setFrameCallback(frameCallback: (() -> Unit)?) {
        this.frameCallback = frameCallback
    }

    /**
     * Called by the SurfaceTexture when a new image is ready; it only forwards to the callback.
     */
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        frameCallback?.invoke()
    }

    /**
     * Method is called during release.
     */
    override fun onRelease() {
        // Detaches the listener first so no callback fires during teardown, then terminates both
        // threads before releasing the sources.
        getSurfaceTexture()?.setOnFrameAvailableListener(null)
        audioThread?.terminate()
        audioThread = null
        videoThread?.terminate()
        videoThread = null
        videoSource?.release()
        audioSource?.release()

        videoSource = null
        audioSource = null
        super.onRelease()
    }

    /**
     * Stops and joins the old threads before the new source is stored, so the old loop never sees
     * it.
     */
    fun setVideoSource(videoSource: VideoSource, isAudioPlaying: Boolean) {
        stopDecoding()
        this.videoSource = videoSource

        audioSource = try {
            val audioTrack = AudioSource.create(videoSource)
            audioTrack.setPlayAsOutput(isAudioPlaying)
            // Yields null when the video has no audio track, which keeps audio disabled below.
            audioTrack.takeIf { it.hasAudio() }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        setAudioEnabled(isAudioPlaying && audioSource != null)

        // Outside the GL thread the threads are started later by `initTexture`.
        if (isInOpenGlThread()) {
            startDecoderThreads()
        }
    }

    /**
     * Audio is disabled and muted, so the clock falls back to wall time. `sync = false` stops
     * presentation from waiting on the clock, and `seekRequested` lets one frame at or past
     * `lastFrame` through.
     */
    fun seekTo(microSecond: Long) {
        decoderState = VideoDecoderState.obtainCopy(decoderState).apply {
            lastFrame = microSecond
            sync = false
            seekTarget = microSecond
            presentationTime = microSecond
            ended = false
        }
        setAudioEnabled(false)
        audioSource?.setPlayAsOutput(false)

        seekRequested.set(true)
    }

    /**
     * Clears `ended` and `paused`, so the loop decodes continuously and waits on the playback
     * clock before presenting.
     */
    fun enablePausedSeek() {
        decoderState = VideoDecoderState.obtainCopy(decoderState).apply {
            frameInterval = 30
            paused = false
            ended = false
        }
    }

    /**
     * `ended` freezes the clock at `presentationTime`, and frames are shown at once. With no seek
     * target pending, the loop idles for 1000 ms per pass.
     */
    fun enableSeekPlayback() {
        decoderState = VideoDecoderState.obtainCopy(decoderState).apply {
            frameInterval = 1000
            ended = true
        }
    }

    /**
     * Decoding starts here only on API 16 or later and only when a source is already set.
     */
    override fun initTexture(textureId: Int) {
        super.initTexture(textureId)

        if (videoSource != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startDecoderThreads()
        }

        getSurfaceTexture()?.setOnFrameAvailableListener(this)
    }

    /**
     * `outputAvailable` is cleared under the lock so it does not change in the middle of a seek or
     * audio fill. The video loop then exits, and both threads are joined before the sources are
     * released.
     */
    fun stopDecoding() {
        playbackLock.withLock {
            outputAvailable = false
        }
        videoThread?.requestStop()
        audioThread?.requestStop()
        videoThread?.join()
        audioThread?.join()
        videoThread = null
        audioThread = null
        videoSource?.release()
        audioSource?.release()
    }

    /**
     * Polls every 1 ms until the video thread finishes a pass, output runs out or the thread dies;
     * setting `seekRequested` lets a frame at `lastFrame` be presented. Returns whether output is
     * still available.
     */
    fun awaitDecodingFinished(): Boolean {
        if (outputAvailable) {
            decodingFinished.set(false)
            seekRequested.set(true)
            while (!decodingFinished.get() && outputAvailable && isVideoThreadAlive()) {
                // Wait for the end of the decoding process
                Thread.sleep(1)
            }
        }
        return outputAvailable
    }

    private inner class VideoDecodeTask : (ThreadLoop) -> Unit {

        /**
         * Sizes the texture to the video, waits for a surface, then loops once per frame until
         * stopped or the output runs dry.
         */
        override fun invoke(loop: ThreadLoop) {
            val decoder = videoSource ?: return
            setSize(decoder.getWidth(), decoder.getHeight())

            var surface: Surface? = null

            // Wait until the texture provides a surface
            while (loop.running && surface == null) {
                surface = getSurface()
                if (surface == null) {
                    Thread.sleep(1)
                }
            }

            // The loop was stopped before a surface appeared.
            if (surface == null) return

            decoder.setSurface(surface)

            outputAvailable = true
            startTimeInNanos = System.nanoTime()

            while (loop.running && outputAvailable) {
                if (!outputAvailable) {
                    return
                }
                // Read once so every decision in this pass uses the same state instance.
                val state = decoderState
                // Plain playback (neither clock-synced nor ended); in this mode, a pass with no
                // frame ends the thread.
                val isPlaying = !state.sync && !state.ended
                val seekTarget = state.seekTarget

                // A paused state keeps its target, so the same seek repeats each pass.
                if (!state.paused) {
                    state.seekTarget = -1
                }

                if (seekTarget >= 0) {
                    state.presentationTime = seekTarget

                    playbackLock.withLock {
                        // Target divided by 1000 for the sources; the lock keeps the audio thread
                        // from filling during the seek.
                        decoder.seekTo(seekTarget / 1000, 0)
                        audioSource?.seekTo(seekTarget / 1000, 0)
                    }
                }

                if (decoder.isDecoderRunning() && (!state.ended || state.paused || seekTarget >= 0)) {
                    // If playing limit the output to the sync time, otherwise flush the whole stream.
                    val timeLimit = when {
                        // E.g. playing with `syncTime` 5_000_000_000 gives 5_000_000 µs; ended or
                        // paused gives 0, which means no limit.
                        state.ended || state.paused -> 0L
                        else -> state.syncTime
                    } / 1000

                    val seekTimeMicroSeconds = when {
                        // With no target, -1 / 1000 is 0 in Long division, so every buffer counts
                        // as after the seek time.
                        state.ended || state.paused -> seekTarget
                        else -> state.frameTime
                    } / 1000

                    frameCount++
                    var frameReady = false
                    var frameNanotime: Long = -1

                    if (decoder.isDecoderRunning()) {
                        // Reuses the running codec, or creates one on the source's surface.
                        val codec = decoder.getCurrentDecoder() ?: decoder.initDecoder(decoder.getSurface() ?: throw RuntimeException("you need to setSurface first"))
                        var decoderOutputAvailable = false
                        // Alternates feeding input and draining output until a frame is rendered
                        // or neither side has more.
                        while (!frameReady && (decoder.getInputAvailable() || decoder.getOutputAvailable())) {
                            if (decoder.getInputAvailable()) {
                                // A result of 0 from `queueInput` marks input as exhausted.
                                decoder.setInputAvailable(decoder.queueInput(codec) != 0)
                            }

                            if (decoder.getOutputAvailable()) {
                                val availableOutputDuration: Long = MathUtils.limit(timeLimit, decoder.getDurationInMicroseconds())
                                // Waits up to 1000 µs; a negative index means no buffer yet, so
                                // more data may follow.
                                val outputBufferIndex = codec.dequeueOutputBuffer(decoder.getBufferInfo(), 1000)

                                val mightBeData = if (outputBufferIndex >= 0) {
                                    decoder.setLastFramePresentationTimeInMicroseconds(decoder.getBufferInfo().presentationTimeUs)
                                    val isAfterSeekTime = seekTimeMicroSeconds < 0 || decoder.getBufferInfo().presentationTimeUs >= seekTimeMicroSeconds
                                    val isBeforeSyncTime = availableOutputDuration <= 0 || decoder.getBufferInfo().presentationTimeUs <= availableOutputDuration

                                    // Only non-empty buffers inside [seek time, sync limit] reach
                                    // the surface; others are dropped unrendered.
                                    val doRender = decoder.getBufferInfo().size != 0 && isAfterSeekTime && isBeforeSyncTime
                                    // Partial frames are rendered but not counted as a finished
                                    // frame.
                                    val isPartialFrame = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && decoder.getBufferInfo().flags and MediaCodec.BUFFER_FLAG_PARTIAL_FRAME != 0

                                    codec.releaseOutputBuffer(outputBufferIndex, doRender)

                                    if (doRender && !isPartialFrame) {
                                        val bufferInfo = decoder.getBufferInfo()

                                        if (Build.VERSION.SDK_INT >= 21) {
                                            // The key-frame flag is reused as the "busy" flag
                                            // reported by `isDecoderBusy`.
                                            state.seeking = bufferInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                                        } else {
                                            state.seeking = false
                                        }

                                        if (state.presentationTime == bufferInfo.presentationTimeUs) {
                                            Log.i("IMGLY", "Decoding same frame as before")
                                        }

                                        frameReady = true
                                        frameNanotime = bufferInfo.presentationTimeUs * 1000
                                    }

                                    // More output is expected unless end of stream was flagged or
                                    // the buffer lies past the sync limit.
                                    decoder.getBufferInfo().flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0 && isBeforeSyncTime
                                } else {
                                    true
                                }

                                decoder.setOutputAvailable(mightBeData)

                                // Stop draining once a frame is ready or the output is dry,
                                // remembering whether more can follow.
                                if (frameReady || !decoder.getOutputAvailable()) {
                                    decoderOutputAvailable = decoder.getOutputAvailable()
                                    break
                                }
                            } else {
                                break
                            }
                        }

                        outputAvailable = decoderOutputAvailable
                    } else {
                        // A stopped decoder keeps the output open but yields no frame time.
                        outputAvailable = true
                        frameNanotime = -1
                    }

                    if (isPlaying && frameNanotime < 0) {
                        // If its playing, has no time, close thread.
                        outputAvailable = false
                        decodingFinished.set(true)
                        return
                    }

                    onFrameDecoded()

                    // In playback, spin until the clock reaches the frame; ended or paused states
                    // present at once.
                    if (!state.ended && !state.paused) {
                        while (loop.running) {
                            if (shouldPresentFrame(state, frameNanotime)) {
                                state.presentationTime = frameNanotime
                                break
                            }
                        }
                    } else {
                        state.presentationTime = frameNanotime
                    }

                    // When synced output runs out, rewind both sources to `frameTime`, backdate
                    // the clock to match, and keep the output open.
                    if (state.sync) {
                        if (state.active && !outputAvailable) {
                            startTimeInNanos = System.nanoTime() - state.frameTime
                            state.presentationTime = state.frameTime
                            playbackLock.withLock {
                                decoder.seekTo(state.frameTime / 1000, 0)
                                audioSource?.seekTo(state.frameTime / 1000, 0)
                            }
                            outputAvailable = true
                        }
                    }
                    decodingFinished.set(true)
                } else {
                    // Nothing to decode this pass; sleep `frameInterval` milliseconds.
                    Thread.sleep(state.frameInterval)
                }

                // Pause and play requests are applied here, between frames, under the playback
                // lock.
                if (pauseRequested.compareAndSet(true, false)) {
                    playbackLock.withLock {
                        decoder.pause()
                        audioSource?.pause()
                    }
                }

                if (playRequested.compareAndSet(true, false)) {
                    playbackLock.withLock {
                        decoder.play()
                        audioSource?.play()
                    }
                }
            }

            // Ends the audio thread together with the video loop.
            audioThread?.requestStop()
        }
    }

    private inner class AudioDecodeTask : (ThreadLoop) -> Unit {
        override fun invoke(loop: ThreadLoop) {
            // Keeps refilling the audio output buffer while enabled, but only while video output
            // is open, playback has not ended and the audio decoder runs.
            if (audioSource == null) return
            val audioPlayer = audioSource ?: return

            while (loop.running && audioEnabled) {
                playbackLock.withLock {
                    if (!decoderState.ended && outputAvailable && audioPlayer.isDecoderRunning()) {
                        audioBufferLock.withLock {
                            audioPlayer.fillAudioTrackBuffer()
                        }
                    }
                }
            }
        }
    }

    /**
     * Pooled, mutable snapshot of playback settings shared between callers and the video thread.
     */
    private class VideoDecoderState : Recyclable {
        var active = true
            private set
        var seeking = false

        var paused = false
        var sync = true
        var seekTarget: Long = -1

        /**
         * Timestamp between frame changes in milliseconds.
         */
        var frameInterval: Long = 30

        /**
         * Frame time from which on frames are only presented after a seek request.
         */
        var lastFrame: Long = 0

        /**
         * Flag if the whole video is processed
         */
        var ended = false

        /**
         * Holds the frame time in nanoseconds that the texture should hold and renders.
         */
        var frameTime: Long = 0

        /**
         * Holds the sync time in nanoseconds that the texture should render.
         */
        var syncTime: Long = 0

        /**
         * Playback presentation time in nanoseconds.
         */
        var presentationTime: Long = 0

        /**
         * Copies all values of the given [decoderState] into this instance.
         */
        fun setFrom(decoderState: VideoDecoderState) {
            this.active = decoderState.active
            this.seeking = decoderState.seeking
            this.paused = decoderState.paused
            this.sync = decoderState.sync
            this.seekTarget = decoderState.seekTarget
            this.frameInterval = decoderState.frameInterval
            this.lastFrame = decoderState.lastFrame
            this.ended = decoderState.ended
            this.frameTime = decoderState.frameTime
            this.syncTime = decoderState.syncTime
            this.presentationTime = decoderState.presentationTime
        }

        /**
         * Object Pool for VideoDecoderState.
         */
        companion object : ObjectPool<VideoDecoderState>(5, ::VideoDecoderState) {
            /**
             * Obtains a instance of [VideoDecoderState] and copies the given [decoderState] instance.
             */
            fun obtainCopy(decoderState: VideoDecoderState): VideoDecoderState {
                // Every field except the parent link is overwritten from the source state.
                return obtain().apply {
                    setFrom(decoderState)
                }
            }
        }

        override fun setParent(parent: Recyclable?) {
            parentChunk = parent
        }

        override fun getParent(): Recyclable? {
            return parentChunk
        }

        override fun recycle() {
            // Returns this instance to the pool of five for reuse by `obtainCopy`.
            release(this)
        }

        // obtainCopy sets every field of an obtained state, so nothing is left to clear.
        override fun clear() {}

        /**
         * Parent link required by `Recyclable`; `setFrom` does not copy it.
         */
        private var parentChunk: Recyclable? = null
    }

    companion object
}
