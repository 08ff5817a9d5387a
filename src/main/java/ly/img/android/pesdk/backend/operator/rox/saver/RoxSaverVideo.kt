/*
 * Exports the edited video by picking an output size and frame rate, building a
 * NativeVideoEncoder, then either letting the encoder copy source frames itself or feeding it
 * rendered tiles one frame at a time. startExport must run first, since it sets the encoder that
 * every other override uses. processChunk reports progress against the trimmed duration and
 * returns DONE when copying ends or the video state is inactive. interruptChunkBench closes a
 * drawn frame and passes the last tile to the preview, and finishingExport finalizes the encoder.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import androidx.annotation.Keep
import kotlin.math.roundToInt
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.encoder.video.NativeVideoEncoder
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation

@Keep
class RoxSaverVideo @Keep constructor(saveOperation: RoxSaveOperation) : AbstractRoxSaver(saveOperation) {
  /**
   * Each state model is looked up from stateHandler on first use and then kept.
   */
  private val transformSettings: TransformSettings by lazy { stateHandler.getStateModel(TransformSettings::class.java) }
  private val showState: EditorShowState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }
  private val videoState: VideoState by lazy { stateHandler.getStateModel(VideoState::class.java) }
  private val saveSettings: SaveSettings by lazy { stateHandler.getStateModel(SaveSettings::class.java) }
  private val videoSaveSettings: VideoEditorSaveSettings by lazy { stateHandler.getStateModel(VideoEditorSaveSettings::class.java) }
  private val trimSettings: TrimSettings by lazy { stateHandler.getStateModel(TrimSettings::class.java) }
  private val loadState: LoadState by lazy { stateHandler.getStateModel(LoadState::class.java) }
  private val loadSettings: LoadSettings by lazy { stateHandler.getStateModel(LoadSettings::class.java) }
  private val exportPath: String by SetupBlock { saveSettings.getOutputPath() }
  private var exportWidth: Int = 0
  private var exportHeight: Int = 0
  private var exportFPS: Int = 0
  private val progressState: ProgressState by lazy { stateHandler.getStateModel(ProgressState::class.java) }
  private var previewTexture: GlTexture? = null

  /**
   * Set in startExport; reading it before then throws UninitializedPropertyAccessException.
   */
  private lateinit var videoEncoder: NativeVideoEncoder

  @Keep
  override fun startExport() {
    // Size precedence: a valid transform output size, otherwise the on-screen transformed rect
    // when no export size is configured, otherwise the configured export size.
    if (transformSettings.getOutputSize().isValid()) {
      exportWidth = transformSettings.getOutputSize().getWidth()
      exportHeight = transformSettings.getOutputSize().getHeight()
    } else if (videoSaveSettings.exportSize.isEmpty()) {
      // Rect sides are rounded, so 1279.6 x 719.5 becomes 1280 x 720.
      showState.transformRect(MultiRect.obtain()).also { rect ->
        exportWidth = rect.width.roundToInt()
        exportHeight = rect.height.roundToInt()
        rect.recycle()
      }
    } else {
      exportWidth = videoSaveSettings.exportSize.width
      exportHeight = videoSaveSettings.exportSize.height
    }
    // Falls back to 30 fps when there is no video source.
    exportFPS = loadState.videoSource?.getFrameRate() ?: 30
    // The parameter following the codec keeps the encoder's default value.
    videoEncoder = NativeVideoEncoder(
        loadSettings.source,
        exportPath,
        loadState.videoSource!!.getRotation(),
        exportWidth, exportHeight, exportFPS,
        videoSaveSettings.bitRate.takeIf { it > 0 } ?: loadState.videoSource!!.getBitRate(),
        videoSaveSettings.exportFormat,
        startTimeInNanoseconds = trimSettings.startTimeInNanoseconds,
        endTimeInNanoseconds = trimSettings.endTimeInNanoseconds.takeIf { it > 0 } ?: videoState.durationInMicroseconds * 1000,
        iFrameIntervalInSeconds = videoSaveSettings.iFrameIntervalInSeconds,
        forceTranscode = !saveSettings.checkRenderSettings(videoSaveSettings.allowFastTrim)
    )
  }

  @Keep
  override fun startChunkBench() {
    // Without a video source, a black frame is drawn at the start of each chunk;
    // interruptChunkBench ends that frame.
    if (!videoEncoder.hasVideoSource()) {
      videoEncoder.drawBlackFrame()
    }
  }

  @Keep
  override fun processChunk(iterationStep: Int): ProcessResult {
    // Trimmed length in nanoseconds: the end time, or the full duration converted from
    // microseconds, minus the start time. For example, a 10,000,000 µs video with start
    // 2,000,000,000 ns gives 8,000,000,000 ns. The length is kept at least 1.
    val durationInNanoseconds = ((trimSettings.endTimeInNanoseconds.takeIf { it > 0 }
        ?: videoState.durationInMicroseconds * 1000) - trimSettings.startTimeInNanoseconds).coerceAtLeast(1)
    if (videoEncoder.hasVideoSource()) {
      // Copy frames until the encoder reports a negative position, which marks the end.
      while (true) {
        val copyRemainingFrames: Long = videoEncoder.copyRemainingFrames()
        if (copyRemainingFrames < 0) {
          return ProcessResult.DONE
        }
        // Progress is the copied position relative to the trim start, kept at 0 or more.
        progressState.setExportProgress(0, durationInNanoseconds, (copyRemainingFrames - trimSettings.startTimeInNanoseconds).coerceAtLeast(0))
      }
    }

    if (videoState.isActive()) {
      val transformedRect = showState.transformRect(MultiRect.obtain())
      val glTexture = requestTile(transformedRect)
      // The rect is recycled once the tile has been requested, whether or not a tile came back.
      transformedRect.recycle()
      if (glTexture != null) {
        previewTexture = glTexture

        progressState.setExportProgress(0, durationInNanoseconds, videoState.presentationTime - trimSettings.startTimeInNanoseconds)
        videoEncoder.encodeFrame(glTexture)
        // The next frame is only requested after this one has been encoded.
        videoState.requestNextFrame()
        return ProcessResult.PROCESSING
      } else {
        // With no tile yet, nothing is encoded and the frame is not advanced, so the same frame is
        // tried again.
        return ProcessResult.INIT_PHASE
      }
    } else {
      return ProcessResult.DONE
    }
  }

  @Keep
  override fun interruptChunkBench() {
    if (!videoEncoder.hasVideoSource()) {
      videoEncoder.endFrame()
    }
    // The last encoded tile goes to the preview, then it is cleared so a later chunk does not pass
    // it on again.
    previewTexture?.let { updatePreviewTexture(it) }
    previewTexture = null
  }

  @Keep
  override fun finishingExport() {
    // Called once after the chunks, to finalize the output at exportPath.
    videoEncoder.finish()
  }

  companion object {
    const val START_OFFSET = 0
  }
}
