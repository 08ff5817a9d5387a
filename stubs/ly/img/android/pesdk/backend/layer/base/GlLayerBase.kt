// Stand-in for the IMG.LY SDK's GlLayerBase (outside code, part of its OpenGL renderer): only its
// delegate, which makes a layer's GL object on first use.
package ly.img.android.pesdk.backend.layer.base

import kotlin.reflect.KProperty

abstract class GlLayerBase {

    /** The same delegate under the name the text layer uses. */
    class GlSetupDelegate<T>(private val factory: () -> T) {
        private var value: T? = null

        operator fun getValue(thisRef: Any?, property: KProperty<*>): T =
            value ?: factory().also { value = it }
    }

    class GlObjectDelegate<T>(private val factory: () -> T) {
        private var value: T? = null

        operator fun getValue(thisRef: Any?, property: KProperty<*>): T =
            value ?: factory().also { value = it }
    }
}
