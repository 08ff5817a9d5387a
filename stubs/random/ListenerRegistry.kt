// Stand-in for the text-design library's ListenerRegistry (outside code): adds a random source to
// the set that the text design seeds.
package random

object ListenerRegistry {
    @JvmStatic
    fun <T : LongListener> register(listener: T, listeners: MutableSet<LongListener>): T {
        listeners.add(listener)
        return listener
    }
}
