package ly.img.android.pesdk.backend.model.state.manager

/**
 * An object that is attached to a [StateHandler].
 */
interface StateHandlerOwner {
    /**
     * The [StateHandler] this instance is attached to.
     */
    var stateHandler: StateHandler

    /**
     * Sets the [StateHandler] of an owner.
     */
    object StateHandlerOwnerDefaults {
        // JvmStatic lets Java callers use this as a static method. It only forwards to the owner.
        @JvmStatic
        fun setStateHandler(owner: StateHandlerOwner, stateHandler: StateHandler) {
            owner.stateHandler = stateHandler
        }
    }
}
