package views

import android.view.View
import androidx.viewbinding.ViewBindings

/**
 * Finds the views of a layout for its binding classes and fragments.
 */
object ViewFinder {

    /** The child view with the id, or null when the layout has none. */
    @JvmStatic
    fun findViewById(rootView: View, id: Int): View? = ViewBindings.findChildViewById(rootView, id)

    /** The child view with the id; null tells the binding that a required view is missing. */
    @JvmStatic
    fun findRequiredView(rootView: View, id: Int): View? = ViewBindings.findChildViewById(rootView, id)

    /** Runs block on the view with the id when there is one. */
    @JvmStatic
    fun <T : View> applyOn(rootView: View?, id: Int, block: (T) -> Unit) {
        rootView?.findViewById<T>(id)?.let(block)
    }
}
