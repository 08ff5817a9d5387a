// Stand-in for the IMG.LY SDK's RoxDelegates (outside code, its OpenGL renderer): delegates for a
// render step's GL objects, made on first use.
package ly.img.android.pesdk.backend.operator.rox

import kotlin.reflect.KProperty

object RoxDelegates {
    class ObjectDelegate<T>(private val create: () -> T) {
        private val value by lazy(create)

        operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value
    }
}
