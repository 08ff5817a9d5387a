// Stand-in for the memory info helper the IMG.LY SDK's JPEG saver calls (outside code): the bytes
// the app's heap may still take.
package memory

object MemoryInfo {
    @JvmStatic
    fun availableMemory(): Long {
        val runtime = Runtime.getRuntime()
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
    }
}
