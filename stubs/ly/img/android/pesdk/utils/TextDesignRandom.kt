// Stand-ins for the SDK's random helpers of the text designs (outside code), under the names
// ly.img.android.pesdk.utils gives them: the same classes as in the package random.
package ly.img.android.pesdk.utils

import random.ListenerRegistry
import random.LongListener

typealias PseudoRandomHolder<T> = random.PseudoRandomHolder<T>
typealias PseudoRandomValue<T> = random.PseudoRandomValue<T>
typealias PseudoRandomInt = random.PseudoRandomInt

/** Adds the random source to the set the text design seeds. */
fun <T : LongListener> T.attachTo(listeners: MutableSet<LongListener>): T = ListenerRegistry.register(this, listeners)
