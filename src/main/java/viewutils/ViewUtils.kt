package viewutils

import android.view.View
import android.view.ViewGroup

/**
 * View helpers of the photo editor.
 */
object ViewUtils {
    /**
     * Calls block for this view and every view inside it.
     */
    fun View.forEachView(block: (View) -> Unit) {
        block(this)
        if (this is ViewGroup) {
            for (i in 0 until childCount) {
                getChildAt(i).forEachView(block)
            }
        }
    }
}
