/*
 * Supplies PlatformRandom instances through ThrowableSuppressor's newRandom, and is open for
 * subclasses.
 */
package app.random

import exceptions.ThrowableSuppressor
import kotlin.random.Random
import rng.PlatformRandom

open class RandomProvider: ThrowableSuppressor() {

    override fun newRandom(): Random = PlatformRandom()
}
