package ly.img.android.pesdk.backend.views

import android.content.Context
import android.util.AttributeSet

/**
 * EditorPreview is the canvas view of the editor.
 *
 * **Note:** You have to control the pause/resume state of this View from your Activity.
 */
class EditorPreview @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BaseEditorView(context, attrs) {

  init {
    // The view marks its show state ready as soon as it is built.
    this.showState.setReady()
  }

  /** Pauses the canvas. */
  fun pausePreview() {
    this.showState.notifyPause()
  }

  /** Resumes the canvas. */
  fun resumePreview() {
    this.showState.notifyResume()
  }

  /** Stops canvas */
  fun stopPreview() {
    this.showState.notifyShutdown()
  }

  /**
   * Screen position as well as size goes to showState. The preview is then marked dirty so the
   * next frame uses the new bounds.
   */
  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    val location = IntArray(2)
    getLocationOnScreen(location)
    showState.setViewSize(location[0], location[1], w, h)
    showState.notifyPreviewDirty()
  }

}
