package ly.img.android.pesdk.backend.model.state.manager

/**
 * Returns the given settings, or resolves the [StateObservable]
 * from the given observable if none were given.
 */
class StateObservableSettingsResolveSupplier(val observable: StateObservable<*>, val settings: StateObservable<*>?) : () -> StateObservable<*> {
    override fun invoke(): StateObservable<*> {
        // Given settings win. Otherwise the observable is asked on each call.
        return this.settings ?: this.observable.getStateModel(StateObservable::class.java)
    }

}
