// Stand-in for the IMG.LY SDK's GlDelegates (outside code, OpenGL): a settable value made on first
// read from its initial value.
package ly.img.android.opengl.canvas

import kotlin.reflect.KProperty

object GlDelegates {
    class ValueDelegate<T>(private val initial: () -> T) {
        private var set = false
        private var value: T? = null

        operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
            if (!set) {
                value = initial()
                set = true
            }
            @Suppress("UNCHECKED_CAST")
            return value as T
        }

        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            this.value = value
            set = true
        }
    }
}
