/*
 * Builds the stream of visibility states for the email invitation. When the server supports email
 * validation, it waits until customization.limit minutes have passed since the stored last
 * authentication time, then maps each email list through ZalleRiaVisibility to a view state, drops
 * repeated states and delivers them on the main thread. Otherwise it emits one hidden state.
 */
package app.zalleria

import com.gallavio.client.controller.FeatureEnabledChecker
import com.gallavio.client.controller.ServerCaps
import com.gallavio.profile.model.Email
import app.store.Store
import io.reactivex.Observable
import schedulers.MainThreadScheduler
import io.reactivex.functions.Function as RxFunction
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.math.max

internal class ZalleRiaViewStates(
    private val emailObservable: Observable<@JvmSuppressWildcards List<Email>>,
    private val customization: ValidationStatus,
    private val featuresHelper: FeatureEnabledChecker,
    private val store: Store
) {
    // Time left until the configured number of minutes since the last authentication has passed.
    private fun getRemainingDelayMillis(): Long {
        val lastValidationTimeOpt =
            store.getOptional<Long>("STORE_KEY_LAST_AUTH_TIMESTAMP", Long::class.java)
        return if (lastValidationTimeOpt.isPresent) {
            val validationTimePlusInterval =
                lastValidationTimeOpt.get() + TimeUnit.MINUTES.toMillis(customization.limit.toLong())
            // The result is clamped at zero so that a deadline already past fires the timer at
            // once. For example, with auth at 1,000,000 ms and a limit of 5 minutes, the deadline
            // is 1,300,000 ms, so at 1,250,000 ms there are 50,000 ms left.
            max(validationTimePlusInterval - System.currentTimeMillis(), 0L)
        } else {
            // With no stored timestamp there is no wait.
            0L
        }
    }

    fun observeViewStates(): Observable<ZalleRiaAdapterViewState> {
        return if (featuresHelper.checkFeature(ServerCaps.Feature.EMAIL_VALIDATION)) {
            // The delay is worked out once, when observeViewStates is called, and not again for
            // each subscription.
            Observable.timer(getRemainingDelayMillis(), TimeUnit.MILLISECONDS).flatMap {
                emailObservable
            }
                .observeOn(Schedulers.computation())
                .compose(ZalleRiaVisibility.createVisibilityTransformer(customization))
                .map(VisibilityToViewStateMapper)
                .distinctUntilChanged()
                .observeOn(MainThreadScheduler.mainThread())
        } else {
            Observable.just(ZalleRiaAdapterViewState(false))
        }
    }

    private object VisibilityToViewStateMapper : RxFunction<Boolean, ZalleRiaAdapterViewState> {
        override fun apply(it: Boolean): ZalleRiaAdapterViewState {
            return ZalleRiaAdapterViewState(visible = it)
        }
    }
}
