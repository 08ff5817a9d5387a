/*
 * Loads the editor's image or video source into a tile texture and renders requested regions of it
 * into a reusable frame buffer texture. glSetup creates the tile texture and a small shared
 * preview texture, then uploads the source. doOperation draws the requested region and, outside
 * preview mode, re-uploads a missing source and applies any pending active-state update. The
 * protected helpers pass trim, seek, pause and resume calls on to the tile texture once it exists.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import com.gallavio.zefiro.R
import ly.img.android.opengl.canvas.GlDelegates.ValueDelegate
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlSourceTileTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.operator.rox.RoxDelegates.ObjectDelegate
import ly.img.android.pesdk.backend.operator.rox.models.ReadableRequest

/**
 * Creates a GL texture and uploads the loaded image or video source to it.
 */
open class RoxLoadOperation : RoxGlOperation() {

    private val loadState: LoadState by lazy { stateHandler.getStateModel(LoadState::class.java) }
    private val videoState: VideoState by lazy { stateHandler.getStateModel(VideoState::class.java) }
    private val loadSettings: LoadSettings by lazy { stateHandler.getStateModel(LoadSettings::class.java) }
    private val saveSettings: SaveSettings by lazy { stateHandler.getStateModel(SaveSettings::class.java) }

    /**
     * Assigned only in glSetup; doOperation reads it without an initialization check, so glSetup
     * must run before the first render.
     */
    private lateinit var sourceTileTexture: GlSourceTileTexture

    /**
     * Single output texture reused across frames and resized to each request.
     */
    private val requestedTexture by ObjectDelegate {
        GlFrameBufferTexture().apply { setFilter(GLES20.GL_LINEAR) }
    }

    override fun doOperation(requested: ReadableRequest): GlTexture {


        // Preview requests skip the source upload and the active-state sync.
        if (!requested.isPreviewMode()) {
            if (!sourceTileTexture.hasSource()) {
                uploadImageToTexture()
            }

            // compareAndSet consumes the flag atomically, so one requestStateUpdate call applies
            // once; a call made after this point is applied on the next full render.
            if (stateUpdatePending.compareAndSet(true, false)) {
                videoState.setActive(sourceTileTexture.isActive())
            }
        }

        videoState.setPresentationTime(sourceTileTexture.getPresentationTime())
        videoState.setMuted(sourceTileTexture.isMuted())
        requestedTexture.setSize(requested.width, requested.height)

        // A false result means the region could not be fully drawn, so the frame is marked
        // incomplete.
        if (!sourceTileTexture.renderRegion(requested.region, requestedTexture, !requested.isPreviewMode())) {
            flagAsIncomplete()
        }

        // The preview is a square crop of the region using its shorter side, e.g. a 400x300 region
        // becomes 300x300.
        if (requested.isPreviewMode()) {
            val rect = MultiRect.obtainCopy(requested.region)
            val min = Math.min(rect.getWidth(), rect.getHeight())
            rect.setSizeAtEdge(min, min, null)
            sourceTileTexture.renderRegion(rect, previewTexture!!, false)
            // The rect came from obtainCopy, so it is recycled once the preview is drawn.
            rect.recycle()
        }

        // canCache is false after a video source was uploaded, so video output is flagged dirty
        // after every frame.
        if (!canCache) {
            flagAsDirty()
        }
        return requestedTexture
    }

    protected fun releaseSourceTile() {
        // Unlike onRelease, this keeps the source while an export is running.
        if (::sourceTileTexture.isInitialized && !saveSettings.isExporting())
            sourceTileTexture.releaseSource()
    }

    override fun getEstimatedMemoryConsumptionFactor(): Float = estimatedMemoryFactor

    override fun glSetup(): Boolean {

        sourceTileTexture = GlSourceTileTexture().apply {
            // Content changes trigger a re-render, except during export.
            setOnContentChanged { if (!saveSettings.isExporting()) flagAsDirty() }
        }.apply {

            updateVideoState(videoState.presentationTime, videoState.getIsReady())
        }

        // Square preview of 72 density-scaled pixels, e.g. 144x144 at density 2.0. It is held in
        // the companion, so instances share it, and doOperation relies on it being set here.
        previewTexture = GlFrameBufferTexture(
            (72f * uiDensity).roundToInt(),
            (72f * uiDensity).roundToInt()
        ).apply { setFilter(GLES20.GL_LINEAR) }


        uploadImageToTexture()

        if (saveSettings.isExporting()) {
            // During export, playback begins at the current presentation time.
            sourceTileTexture.startAt(videoState.presentationTime)
        }
        return true
    }

    protected fun updateSourceSize() {
        if (!::sourceTileTexture.isInitialized)
            return

        if (!saveSettings.isExporting())
            sourceTileTexture.updateVideoState(videoState.presentationTime, videoState.getIsReady())
    }

    private val estimatedMemoryFactor: Float = 1.0f
    /**
     * Set by requestStateUpdate and cleared by doOperation on the next non-preview render.
     */
    private var stateUpdatePending = AtomicBoolean(false)

    protected fun requestStateUpdate() {
        stateUpdatePending.set(true)
        flagAsDirty()
    }

    protected fun applyTrimSettings(trimSettings: TrimSettings) {
        if (::sourceTileTexture.isInitialized)
            // Negative trim starts are clamped to zero.
            sourceTileTexture.startAt(trimSettings.startTimeInNanoseconds.coerceAtLeast(0L))

        flagAsDirty()
    }

    protected fun applyPendingSeek() {

        val seekTarget = videoState.seekTarget

        // A target of -1 means no seek is pending.
        if (seekTarget > -1 && ::sourceTileTexture.isInitialized) {

            // Only clear the request if no newer seek target was set in the meantime
            if (seekTarget == videoState.seekTarget) {
                videoState.requestSeek(-1L)
            }

            sourceTileTexture.seekTo(seekTarget)
        }
    }

    protected fun pauseVideo() {
        if (::sourceTileTexture.isInitialized)
            sourceTileTexture.pause()
    }

    override fun onRelease() {
        super.onRelease()
        if (::sourceTileTexture.isInitialized)
            sourceTileTexture.releaseSource()
    }

    protected fun resumeVideo() {
        if (::sourceTileTexture.isInitialized)
            sourceTileTexture.resume()
    }

    protected fun setTrimRange(trimSettings: TrimSettings) {
        if (::sourceTileTexture.isInitialized)
            sourceTileTexture.setTrimRange(trimSettings.startTimeInNanoseconds, trimSettings.endTimeInNanoseconds)
    }

    protected fun startVideoSeek() {
        if (::sourceTileTexture.isInitialized)
            sourceTileTexture.startSeek()
    }

    protected fun stopVideoSeek() {
        if (::sourceTileTexture.isInitialized)
            sourceTileTexture.stopSeek()
    }

    protected fun uploadImageToTexture() {

        if (::sourceTileTexture.isInitialized) {
            when (loadState.getSourceType()) {
                // The BROKEN branch leaves canCache unchanged.
                LoadState.SourceType.BROKEN -> {
                    sourceTileTexture.setImageSource(
                        ImageSource.create(R.drawable.imgly_broken_image),
                        false
                    )
                }

                LoadState.SourceType.VIDEO -> {
                    sourceTileTexture.setVideoSource(
                        VideoSource.create(loadSettings.source!!),
                        saveSettings.isExporting()
                    )

                    // Video frames change over time, so the output must not be cached.
                    canCache = false
                }

                else -> {
                    sourceTileTexture.setImageSource(
                        ImageSource.create(loadSettings.source),
                        saveSettings.isExporting()
                    )

                    canCache = true
                }
            }
        }
    }

    companion object {
        var previewTexture by ValueDelegate<GlFrameBufferTexture?> { null }
    }
}
