/*
 * Shows the puzzle card only when the server supports the puzzle card feature and the stored
 * dismissed flag is false.
 */
package puzzle

import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.ServerCaps
import app.store.Store

class PuzzleCardState(
    private val controller: Controller,
    private val store: Store
) : PuzzleCustomization {
    /**
     * Reads default to true, so until something is stored the card counts as dismissed. reset()
     * writes false, dismiss() writes true.
     */
    private var isDismissed: Boolean
        get() = store.getOrDefault(STORE_KEY_PUZZLE_CARD_DISMISSED, Boolean::class.java, true)
        set(value) = store.put(STORE_KEY_PUZZLE_CARD_DISMISSED, value)
    private val isFeatureAvailable: Boolean
        get() = ServerCaps.fromController(controller).isSupported(ServerCaps.Feature.PUZZLE_CARD)

    val shouldShowCard
        get() = isFeatureAvailable && !isDismissed

    override fun reset() {
        isDismissed = false
    }

    fun dismiss() {
        isDismissed = true
    }

    companion object {
        private const val STORE_KEY_PUZZLE_CARD_DISMISSED = "STORE_KEY_PUZZLE_CARD_DISMISSED"
    }
}
