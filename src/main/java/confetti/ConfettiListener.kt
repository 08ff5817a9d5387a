/*
 * Callbacks for when a Konfetti party starts and finishes on a view, along with the delay it was
 * scheduled with.
 */
package confetti

import nl.dionsegijn.konfetti.xml.KonfettiView
import nl.dionsegijn.konfetti.core.Party

interface ConfettiListener {
    fun onConfettiStarted(confettiView: KonfettiView, party: Party, scheduledDelayMillis: Int)
    fun onConfettiFinished(confettiView: KonfettiView, party: Party, scheduledDelayMillis: Int)
}
