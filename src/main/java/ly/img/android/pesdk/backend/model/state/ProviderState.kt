/*
 * Lets objects register as a ProviderState.Listener and remove themselves later, keeping them in a
 * WeakCallSet. Listener declares no methods, so this class only manages registration.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.utils.WeakCallSet

/**
 * Publishes a [ProviderState.Listener].
 *
 */
open class ProviderState : ImglyState() {
    private val listeners = ListenerSet()

    interface Listener

    protected class ListenerSet : WeakCallSet<Listener>() {}

    fun addListener(listener: Listener) {
        listeners.addCallback(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }
}
