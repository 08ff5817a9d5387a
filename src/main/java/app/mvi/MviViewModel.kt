package app.mvi

import androidx.lifecycle.ViewModel
import com.gallavio.client.controller.UnknownSapiVersionException
import com.gallavio.util.disposeQuietly
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.disposables.Disposable

/**
 * A ViewModel that provides access to the state pipeline.
 *
 * @param <I> Type of user intent accepted by the view model.
 * @param <O> Type of state emitted by the view model.
 * @param <A> Type of state transformations.
 * @param <R> Type of intermediate results emitted by the view model.
 * @param <E> Events.
 */
abstract class MviViewModel<I, O : Any, A, R, E : Any> : ViewModel() {
    /**
     * Subject used to replay the most recent state
     */
    private val stateRelay = BehaviorRelay.createDefault(initialState())

    /**
     * Subject used to multicast events
     */
    private val eventsRelay = PublishRelay.create<E>()

    /**
     * A [Consumer] that handles [I] intents.
     *
     * @see [Consumer]
     */
    private val intentsRelay = PublishRelay.create<I>()

    /**
     * Disposable for the stream that binds user intents to [intentsRelay].
     *
     * @see [intentsRelay]
     */
    private var intentsDisposable: Disposable? = null

    /**
     * Makes sure the mounted callback runs once per view model, not on each rebind.
     */
    private var initialized = false
    private val pipelineDisposable: Disposable

    /**
     * Returns error state based on [Throwable]
     *
     * @param throwable Unexpected error that should move view model to error state
     */
    protected abstract fun errorState(throwable: Throwable): R

    /**
     * Returns initial [O] state of the view model.
     *
     * @see [O]
     */
    protected abstract fun initialState(): O

    /**
     * Converts [I] user intent to [A] action that is handled by view model.
     *
     * @param intent Intent from the view that should be converted into an action
     * @param state Current state of the view model from which the action can be computed
     */
    protected abstract fun intentToAction(intent: I, state: O): Observable<A>

    /**
     * Executes action and emits intermediate result [R] back to the view model.
     *
     * @param action Action to be executed
     */
    @Throws(UnknownSapiVersionException::class)
    protected abstract fun execute(action: A): Observable<R>

    /**
     * Reduces the results of execution of [A] action and returns new [O] state.
     *
     * @param result Result of the action execution
     * @param state Current state that should be reduced to a new state
     */
    protected abstract fun reduce(result: R, state: O): O

    override fun onCleared() {
        super.onCleared()
        // Disposes the pipeline and the current intents subscription, so no state or events are
        // produced after clearing.
        pipelineDisposable.disposeQuietly()
        intentsDisposable.disposeQuietly()
    }

    val events: Observable<E>
        get() = eventsRelay

    fun getState(): O {
        return stateRelay.value!!
    }

    val states: Observable<O>
        get() = stateRelay

    open fun bind(
        intents: Observable<I>,
        mounted: (() -> Unit)?
    ) {
        // Only the most recently bound intents stream feeds the relay. Without this, a rebound
        // view would deliver each intent twice.
        intentsDisposable?.disposeQuietly()
        intentsDisposable = intents.subscribe(intentsRelay)
        if (!initialized) {
            mounted?.invoke()
            initialized = true
        }
    }

    /**
     * Performs error recovery from unexpected error.
     *
     * @param action that failed
     * @param throwable thrown from action execution pipeline
     */
    open fun onError(action: A, throwable: Throwable): R {
        return errorState(throwable)
    }

    /**
     * Transforms intermediate result to [E] event that is emitted via
     * [eventsRelay]
     *
     * @param result result to be converted to event
     */
    open fun toEvent(result: R): E? {
        return null
    }

    /**
     * Creates a composed [ObservableTransformer] that transforms intermediate
     * results [R] to [O] view model state.
     *
     * @see reduce
     */
    open fun createTransformer(): ObservableTransformer<R, O> {
        return ObservableTransformer { results: Observable<R> ->
            results
                .scan(initialState()) { state: O, result: R ->
                    reduce(result, state)
                }
        }
    }

    /**
     * Runs after the relays above are initialised, because the pipeline subscribes to them. Note
     * that initialState() is already called during construction, so it must not depend on subclass
     * properties.
     */
    init {
        // concatMap handles one intent, and then one action, at a time, in arrival order. The
        // state passed to intentToAction is the latest published state.
        pipelineDisposable = intentsRelay
            .concatMap { intent: I ->
                Observable.defer { intentToAction(intent, stateRelay.value ?: initialState()) }
                    .concatMap { action: A ->
                        Observable.defer { execute(action) }.onErrorReturn { error: Throwable ->
                            onError(
                                action,
                                error
                            )
                        }
                    }
                    .onErrorReturn { throwable: Throwable ->
                        errorState(throwable)
                    }
            }
            .onErrorReturn { throwable: Throwable ->
                errorState(throwable)
            }
            .doOnNext { result: R ->
                val event = toEvent(result)
                if (event != null) {
                    eventsRelay.accept(event)
                }
            }
            .compose(createTransformer())
            .subscribe(stateRelay)
    }
}
