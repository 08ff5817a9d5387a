package ly.img.android.pesdk.backend.model.state.manager

/**
 * Resolves the [StateObservable] from the [StateHandler] of the owner.
 */
class StateHandlerOwnerResolveSupplier(val _this: StateHandlerOwner) : () -> StateObservable<*> {
    /**
     * The model is looked up on each call, never cached.
     */
    override fun invoke(): StateObservable<*> {
        return _this.stateHandler.getStateModel(StateObservable::class.java)
    }

}
