package ly.img.android.pesdk.backend.model.state.manager

/**
 * Returns the given settings, or resolves the [StateObservable]
 * from the [StateHandler] of the owner if none were given.
 */
class StateHandlerOwnerSettingsResolveSupplier(private val _this: StateHandlerOwner, private val settings: StateObservable<*>?) : () -> StateObservable<*> {
    override fun invoke(): StateObservable<*> {
        // Given settings win. The handler is consulted only when they are null, on every call.
        return this.settings ?: this._this.stateHandler.getStateModel(StateObservable::class.java)
    }

}
