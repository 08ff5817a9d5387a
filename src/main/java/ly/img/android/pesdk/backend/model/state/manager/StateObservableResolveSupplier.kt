package ly.img.android.pesdk.backend.model.state.manager

/**
 * Resolves the [StateObservable] from the given observable.
 */
class StateObservableResolveSupplier(val observable: StateObservable<*>) : () -> StateObservable<*> {
    override fun invoke(): StateObservable<*> {
        // The observable is asked for the model on each call. Nothing is cached.
        return observable.getStateModel(StateObservable::class.java)
    }

}
