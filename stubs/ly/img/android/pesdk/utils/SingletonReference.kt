// Stand-in for the IMG.LY SDK's SingletonReference (outside code): a value made on first use that
// can be dropped (and made again on the next use).
package ly.img.android.pesdk.utils

class SingletonReference<T>(private val factory: () -> T) {
    private var instance: T? = null

    @get:Synchronized
    val value: T
        get() = instance ?: factory().also { instance = it }

    @Synchronized
    fun exists(): Boolean = instance != null

    /** Hands the value (if made) to the block and drops it. */
    @Synchronized
    fun destroy(block: (T) -> Unit) {
        instance?.let(block)
        instance = null
    }
}
