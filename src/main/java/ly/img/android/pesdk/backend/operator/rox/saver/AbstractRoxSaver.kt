/*
 * Runs an export in time-sliced chunks on top of a RoxSaveOperation. Each doAChunkOfWork call
 * starts the job on its first run, then lets the subclass process chunks until it reports DONE or
 * the frame budget runs out. It then returns the newest preview texture handed in through
 * updatePreviewTexture. SetupBlock values are computed in declaration order right before
 * startExport.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.os.SystemClock
import kotlin.reflect.KProperty
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerOwner
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.backend.operator.rox.models.Request

abstract class AbstractRoxSaver(private var saveOperation: RoxSaveOperation) : StateHandlerOwner {
  override var stateHandler: StateHandler = saveOperation.stateHandler

  companion object {
    /**
     * Target fps for preview chunks
     */
    private const val TARGET_PREVIEW_FPS = 30
  }

  /** Rather the chunkBench was already started */
  var isStarted = false
    private set
  /** Rather the hole job was finished  */
  @Volatile
  var isFinished = false
    private set
  /** To track the numbers of chunks in the process  */
  private var iterationStep = 0

  abstract fun startExport()
  abstract fun startChunkBench()
  protected abstract fun processChunk(iterationStep: Int): ProcessResult
  abstract fun finishingExport()
  abstract fun interruptChunkBench()

  var lowPriority: Boolean = false

  /**
   * Do a export step  and returns the result.
   */
  fun doAChunkOfWork(): GlTexture? {
    // Runs only once, and setup blocks are built before startExport, so startExport and
    // processChunk can read them.
    if (isStarted == false) {
      isStarted = true
      iterationStep = 0

      setupBlocks.forEach { it.initialize() }
      startExport()
    }

    startChunkBench()

    // calculate max run time
    val breakTime = SystemClock.uptimeMillis() + (1000 / TARGET_PREVIEW_FPS)

    // The budget is 1000 / 30 = 33 ms in integer math; with lowPriority set, exactly one
    // processChunk call runs per invocation. INIT_PHASE leaves iterationStep unchanged, so the
    // same step is asked again.
    do {
      when (processChunk(iterationStep)) {
        ProcessResult.INIT_PHASE -> isFinished = false
        ProcessResult.DONE -> isFinished = true
        ProcessResult.PROCESSING -> iterationStep++
      }
    } while (isFinished.not() && lowPriority.not() && breakTime >= SystemClock.uptimeMillis())

    interruptChunkBench()

    if (isFinished) {
      finishingExport()
    }

    // The preview is handed out once and cleared, so a call with no new preview returns null.
    val previewTexture = this.previewTexture
    this.previewTexture = null
    return previewTexture
  }

  /** This is to create Lazy setup block. */
  private object Uninitialized
  private val setupBlocks = mutableListOf<SetupBlock<*>>()

  /**
   * A block's value exists only after initialize, which doAChunkOfWork calls on its first run, so
   * it must be read only from then on.
   */
  protected inner class SetupBlock<T>(private val initializer: () -> T) {
    init {
      setupBlocks.add(this)
    }
    private var value: Any = AbstractRoxSaver.Uninitialized
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
      return get()
    }
    fun get(): T {
      return value as T
    }
    fun initialize() {
      value = initializer.invoke() as Any
    }

    override fun toString(): String {
      return get().toString()
    }
  }


  protected enum class ProcessResult {
    INIT_PHASE,
    PROCESSING,
    DONE,
  }

  private var previewTexture: GlTexture? = null
  fun updatePreviewTexture(glTexture: GlTexture) {
    previewTexture = glTexture
  }

  /**
   * The request lives under a RecyclerMark that is recycled right after the source call, so it is
   * not kept past this method.
   */
  fun requestTile(area: MultiRect, scale: Float = 1f): GlTexture? = RecyclerMark.obtain().let {
    val request = Request.obtainPooled(it)
    request.withRegion(area)
    request.setPreviewMode(false)
    request.withScale(scale)

    val result = saveOperation.requestSourceAsTextureIfDone(request)

    it.recycle()

    result
  }
}
