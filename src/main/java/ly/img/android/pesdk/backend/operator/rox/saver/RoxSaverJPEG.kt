/*
 * Exports the edited image as a JPEG, either as one bitmap or as a grid of tiles fed to a native
 * encoder. startExport must run first: it fixes the output size, the source-to-output scale and
 * the tile grid, and for tiled output passes that layout to the native writeHeader. processChunk
 * is then called per index; each tile is rendered, converted by the YUV program, drawn into the
 * preview and read into the native encoder. finishingExport ends the native stream with writeEOF
 * and then writes the source's EXIF data into the output file. The grid fields set in startExport
 * are shared by every later call.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.graphics.Bitmap
import android.opengl.GLES20
import gl.GlErrorCheck
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.programs.GlProgramShiftOrderAndConvertToYUV
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.exif.Exify
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import memory.MemoryInfo
import java.io.File
import java.io.FileOutputStream
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sqrt

class RoxSaverJPEG(saveOperation: RoxSaveOperation) : AbstractRoxSaver(saveOperation) {
  override fun startChunkBench() {}

  override fun interruptChunkBench() {}

  companion object {
    // Loads the native JPEG library on first access
    private val lazyLoadNativeLib by lazy { System.loadLibrary("native-jpeg") }
  }

  /**
   * The state models are looked up only on first use and then cached, and the getters below cast
   * them to their types.
   */
  private val transformSettingsState = lazy { stateHandler.getStateModel(TransformSettings::class.java) }
  private val saveSettingsState = lazy { stateHandler.getStateModel(SaveSettings::class.java) }
  private val progressStateState = lazy { stateHandler.getStateModel(ProgressState::class.java) }
  private val showStateState = lazy { stateHandler.getStateModel(EditorShowState::class.java) }
  private val loadSettingsState = lazy { stateHandler.getStateModel(LoadSettings::class.java) }

  private val transformSettings
    get() = transformSettingsState.value as TransformSettings
  private val saveSettings
    get() = saveSettingsState.value as SaveSettings
  private val progressState
    get() = progressStateState.value as ProgressState
  private val showState
    get() = showStateState.value as EditorShowState
  private val loadSettings
    get() = loadSettingsState.value as LoadSettings

  /**
   * Holds one converted tile for the native read, or the whole image on the single-bitmap path;
   * nearest filtering keeps pixels unblended.
   */
  private val prepareTexture by SetupBlock {
    GlFrameBufferTexture().apply {
      setFilterParameterFromQuality(GLES20.GL_NEAREST)
    }
  }

  private val previewChunkRect by SetupBlock {
    GlRect()
  }

  private val previewTexture by SetupBlock {
    GlFrameBufferTexture().apply {
      setFilterParameterFromQuality(GLES20.GL_LINEAR)
    }
  }

  private val colorShiftGlProgram by SetupBlock { GlProgramShiftOrderAndConvertToYUV() }

  private val shapeDraw by SetupBlock { GlProgramShapeDraw() }

  /**
   * Resolved from SaveSettings in a setup block and used as the target path for the header, the
   * bitmap and the EXIF data.
   */
  private val exportPath by SetupBlock { saveSettings.outputPath }

  private lateinit var outputFile: File
  /**
   * Set in startExport when either output edge is below 64 pixels; it selects the bitmap path and
   * skips writeHeader and writeEOF.
   */
  private var singleChunk: Boolean = false
  private lateinit var cropRect: MultiRect
  private var quality: Int = 0
  private var outputWidth: Int = 0
  private var outputHeight: Int = 0
  private var chunkWidth: Int = 0
  private var chunkHeight: Int = 0
  private var tilesX: Int = 0
  private var tilesY: Int = 0
  private var chunkCount: Int = 0
  /**
   * Source pixels per output pixel. For example, a 2000-wide crop with output width 1000 gives
   * 2.0, so each tile covers twice its pixel size in the crop.
   */
  private var scale = 1f

  /**
   * Maps a tile index to its crop-space rect in row-major order. With tilesX = 3, index 4 gives
   * col 1 and row 1, so left = cropRect.left + chunkWidth * scale. The caller must recycle the
   * returned rect.
   */
  private fun computeChunkRect(index: Int): MultiRect {
    val col = index % tilesX
    val row = index / tilesX

    val cW = chunkWidth.toFloat()
    val cH = chunkHeight.toFloat()
    val tW = cW * scale
    val tH = cH * scale
    val left = cropRect.left + col.toFloat() * tW
    val top = cropRect.top + row.toFloat() * tH

    return MultiRect.obtainWith(left, top, left + tW, top + tH)
  }

  override fun finishingExport() {
    // Only the tiled path has a native stream open.
    if (!singleChunk) {
      writeEOF()
    }

    saveSettings.exifMode.apply {
      // EXIF orientation 1 is the normal orientation, so a viewer applies no further rotation
      // after the tags are copied from the source.
      setTag(Exify.TAG.ORIENTATION, 1.toShort())
      save(loadSettings.source, exportPath)
    }
  }

  override fun processChunk(index: Int): ProcessResult {
    val chunkRect = computeChunkRect(index)
    // A null texture means the tile is not ready yet, and INIT_PHASE is returned so the same index
    // can be processed again.
    val texture = requestTile(chunkRect, scale)

    // sort() changes chunkRect in place, and it is recycled right after, so it must not be
    // used past this point.
    previewChunkRect.applyWithOfAndTexRectAndFlip(chunkRect.apply { sort() }, null, cropRect)
    chunkRect.recycle()

    return if (texture == null) {
      ProcessResult.INIT_PHASE
    } else if (singleChunk) {
      // Fast path to export the whole image in one tile
      FileOutputStream(File(exportPath)).use { out ->
        prepareTexture.fill(
            texture,
            outputWidth,
            outputHeight
        )
        prepareTexture.bitmap.compress(
            Bitmap.CompressFormat.JPEG,
            quality,
            out
        )
      }
      ProcessResult.DONE
    } else {
      // The program shifts the channel order and converts the tile to YUV into prepareTexture.
      // stopRecord sits in finally, so recording ends even if a draw call throws.
      prepareTexture.setSize(chunkHeight, chunkWidth)
      try {
        prepareTexture.startRecord(true)
        colorShiftGlProgram.useProgram()
        colorShiftGlProgram.setUniformImage(texture)
        colorShiftGlProgram.blitToViewPort()
      } catch (e: Exception) {
        e.printStackTrace()
      } finally {
        prepareTexture.stopRecord()
      }

      // The same tile is also drawn into a view-sized texture at its place inside the crop, so the
      // preview fills in as the export runs.
      previewTexture.setSize(showState.getViewWidth(), showState.getViewHeight())
      try {
        previewTexture.startRecord(false)
        previewChunkRect.enable(shapeDraw)
        shapeDraw.setUniformImage(texture)
        previewChunkRect.draw()
        previewChunkRect.disable()
      } catch (e: Exception) {
        e.printStackTrace()
      } finally {
        previewTexture.stopRecord()
      }

      // Progress runs from 0 to chunkCount; index 0 reports 1 of chunkCount.
      progressState.setTo(0, chunkCount, index + 1)
      updatePreviewTexture(previewTexture)

      // Read the converted chunk from the frame buffer into the native encoder
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, prepareTexture.frameBufferHandle)
      prepareTexture.viewport.change(prepareTexture.width, prepareTexture.height)
      // glFinish waits for the queued draws to complete, so the native read sees the finished tile
      // in the bound frame buffer.
      GLES20.glFinish()
      readChunkInSwappedOrder()
      GlErrorCheck.checkGlError()
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
      prepareTexture.viewport.restore()

      // Tiles are taken in index order, and only the last index (chunkCount - 1) ends the export.
      if (index < chunkCount - 1) ProcessResult.PROCESSING else ProcessResult.DONE
    }
  }

  override fun startExport() {
    lazyLoadNativeLib

    cropRect = transformSettings.obtainCropRect(transformSettings.cropMatrix)
    // Memory budget in bytes for one row of chunks
    val maxChunkSize = MemoryInfo.availableMemory() / 5
    val maxTextureSize = GlTexture.maxTextureSize
    // Largest chunk edge length derived from the maximum texture size
    val dotSize = floor(sqrt(maxTextureSize * maxTextureSize / 2.0)) / 2.0

    outputFile = File(exportPath)
    // Opening and closing a FileOutputStream creates the file or truncates it to empty before
    // anything is written.
    FileOutputStream(outputFile).close()

    quality = saveSettings.quality

    if (transformSettings.outputSize.isSet) {
      outputWidth = transformSettings.outputSize.width
      outputHeight = transformSettings.outputSize.height
      // Scale is computed from the rounded crop width only, so height is assumed to scale by the
      // same factor.
      scale = cropRect.width.roundToInt().toFloat() / outputWidth
    } else {
      outputWidth = cropRect.width.roundToInt()
      outputHeight = cropRect.height.roundToInt()
      scale = 1f
    }

    val isMallImage = outputWidth < 64 || outputHeight < 64

    // Small images are written at once through a Bitmap instead of the native chunk encoder
    singleChunk = isMallImage

    if (singleChunk) {
      chunkWidth = outputWidth
      chunkHeight = outputHeight
      tilesX = 1
      tilesY = 1
    } else {
      // For example, with maxTextureSize 4096, dotSize = floor(sqrt(4096² / 2)) / 2 = 2896 / 2 =
      // 1448; a 4000-wide output gives ceil(2.76) = 3 columns. Rows follow the RGBA byte count (4
      // bytes per pixel) over the memory budget. Each count is at least 3.
      tilesX = ceil(outputWidth / dotSize).toInt().coerceAtLeast(3)
      tilesY = ceil(outputWidth * outputHeight * 4.0 / maxChunkSize).toInt().coerceAtLeast(3)

      // Chunk height is rounded up to a multiple of 8 when the width is a multiple of 8, otherwise
      // to a multiple of 64. For example, 3000 / 3 = 1000 stays at 1000, but in the second case
      // 1000 becomes 1024. In the 64 case, one step of 64 is taken back if the result exceeds
      // dotSize.
      chunkHeight = ceil(outputHeight.toFloat() / tilesY).toInt()
      if (outputWidth % 8 == 0) {
        chunkWidth = ceil(outputWidth.toFloat() / tilesX).toInt()
        chunkHeight = chunkHeight + (8 - chunkHeight % 8) % 8
      } else {
        chunkWidth = ceil(outputWidth.toFloat() / tilesX).toInt()
        chunkHeight = chunkHeight + (64 - chunkHeight % 64) % 64
        // Reduce the size if the chunk size is too large by one unit
        if (chunkHeight > dotSize) {
          chunkHeight -= 64
        }
      }
    }

    // In the single-bitmap case this gives 1, so the first processed tile returns DONE.
    chunkCount = tilesX * tilesY

    if (!singleChunk) {
      writeHeader(exportPath, outputWidth, outputHeight, chunkWidth, chunkHeight, quality)
    }
  }

  private external fun writeHeader(
    outputFile: String, outputWidth: Int, outputHeight: Int,
    chunkWidth: Int, chunkHeight: Int, quality: Int
  )

  private external fun readChunkInSwappedOrder()
  private external fun writeEOF()
}
