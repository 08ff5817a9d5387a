// Stand-in for the text-design library's LongListener (outside code): a random source that is
// seeded again from the layer's seed, so a text design lays a text out the same way each time.
package random

interface LongListener {
    fun setSeed(seed: Long)
}
