// Stand-in for the IMG.LY SDK's AbstractGlView (outside code, its OpenGL view base): a view whose
// content a GL thread draws with onDraw(). OpenGL is not rebuilt: no GL thread runs, so a render
// request draws nothing.
package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import kotlin.reflect.KProperty

abstract class AbstractGlView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /** Draws the view's GL content; called on the GL thread. */
    abstract fun onDraw()

    /** True while the content is drawn again after each frame. */
    var renderContinuously = false

    fun shouldRenderContinuously() = renderContinuously

    /** Asks the GL thread for a frame: none runs here. */
    fun requestGlRender() {
    }

    open fun isOpaqueSurface(): Boolean = false

    /** True when the view draws textures of the editor's GL context. */
    open fun usesSharedContext(): Boolean = false

    /** A GL object made on first use, on the GL thread. */
    class LazyGlDelegate<T>(create: () -> T) {
        private val value by lazy(create)

        operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value
    }
}
