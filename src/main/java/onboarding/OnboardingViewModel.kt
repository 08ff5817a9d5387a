/*
 * Runs the onboarding screen. On start it builds four highlight slides and both sign-in button
 * states. On a button press it asks SignInOptionsHandler what to do and passes the answer on as a
 * one-off navigation result. All sign-in decisions live in the handler, so this class only
 * converts between its own types and SignInAction. The view state changes only when ShowData
 * arrives, and analytics is logged while the SendAnalytics result is reduced.
 */
package onboarding

import analytics.monitor.AnalyticsMonitor
import android.content.Intent
import app.mvi.MviViewModel
import com.gallavio.analytics.constants.Event
import com.gallavio.client.controller.Controller
import com.gallavio.util.toObservable
import io.reactivex.Observable
import messages.MessageLookup

/**
 * Flow: OnboardingIntent to OnboardingAction to OnboardingResult. reduce folds results into
 * OnboardingViewState, and toEvent turns some into one-off OnboardingEffects.
 */
class OnboardingViewModel(
    private val assetsDrawables: OnboardingAssetsDrawables,
    private val signInOptionsHandler: SignInOptionsHandler,
    private val localization: MessageLookup,
    private val analytics: AnalyticsMonitor

) : MviViewModel<OnboardingIntent, OnboardingViewState,
        OnboardingViewModel.OnboardingAction, OnboardingViewModel.OnboardingResult,
        OnboardingViewModel.OnboardingEffect>() {

    //region Action, Result, Effect & Highlights
    sealed class OnboardingAction {
        object Initialize : OnboardingAction()
        object SignInPrimaryButtonPressed : OnboardingAction()
        object SignInSecondaryButtonPressed : OnboardingAction()
    }

    /**
     * ShowData is the only result that changes state. SendAnalytics just logs an event, and the
     * remaining results become effects in toEvent.
     */
    sealed class OnboardingResult {
        object NoResult : OnboardingResult()
        data class ShowData (
            val highlights: Highlights,
            val signInPrimaryButton: ButtonState,
            val signInSecondaryButton: ButtonState
        ) : OnboardingResult()
        data class ShowScreen(
            val screenId: Controller.ScreenID,
            val params: Map<String, Any>?
        ) : OnboardingResult()
        data class StartActivity(
            val intent: Intent
        ) : OnboardingResult()
        data class SendAnalytics(val event: Event) : OnboardingResult()
        data class GenericError(val throwable: Throwable) : OnboardingResult()
    }

    /**
     * One-off outputs for the view. ShowScreen and StartActivity copy their fields unchanged from
     * the matching results.
     */
    sealed class OnboardingEffect {
        object NoEffect : OnboardingEffect()
        data class ShowScreen(
            val screenId: Controller.ScreenID,
            val params: Map<String, Any>?
        ) : OnboardingEffect()
        data class StartActivity(
            val intent: Intent
        ) : OnboardingEffect()
        data class GenericError(val throwable: Throwable) : OnboardingEffect()
    }

    data class Highlights(
        val intro : Slide,
        val flashback : Slide,
        val search : Slide,
        val potd : Slide
    )
    /**
     * image is a drawable resource id taken from OnboardingAssetsDrawables, and title is an
     * already localized string.
     */
    data class Slide (val image: Int, val title: String)
    //endregion

    override fun initialState() = OnboardingViewState()

    //region MviViewModel
    override fun errorState(throwable: Throwable) = OnboardingResult.GenericError(throwable)

    /**
     * Turns each action into results by passing them to toObservable. Initialize passes ShowData
     * and SendAnalytics(ONBOARDING_SCREEN), while each button press passes its sign-in result and
     * then NoResult.
     */
    override fun execute(action: OnboardingAction): Observable<OnboardingResult> {
        return when (action){
            is OnboardingAction.Initialize -> {
                toObservable(OnboardingResult.ShowData(
                    buildHighlights(),
                    signInOptionsHandler.primaryButton(),
                    signInOptionsHandler.secondaryButton()
                ),
                    OnboardingResult.SendAnalytics(Event.ONBOARDING_SCREEN))
            }
            is OnboardingAction.SignInPrimaryButtonPressed -> {
                // NoResult becomes NoEffect in toEvent and leaves the state as it is in reduce.
                toObservable(toSignInResult(
                    signInOptionsHandler.primaryAction()
                ), OnboardingResult.NoResult)

            }

            is OnboardingAction.SignInSecondaryButtonPressed -> {
                toObservable(toSignInResult(
                    signInOptionsHandler.secondaryAction()
                ), OnboardingResult.NoResult)
            }
        }
    }

    override fun intentToAction(
        intent: OnboardingIntent,
        currentViewState: OnboardingViewState
    ): Observable<OnboardingAction> {
        // Each intent maps to one action; currentViewState is not consulted.
        return when (intent){
            is OnboardingIntent.Initialize ->  Observable.just(OnboardingAction.Initialize)
            is OnboardingIntent.SignInPrimaryButtonPressed -> {
                Observable.just(OnboardingAction.SignInPrimaryButtonPressed)
            }
            is OnboardingIntent.SignInSecondaryButtonPressed -> {
                Observable.just(OnboardingAction.SignInSecondaryButtonPressed)
            }

        }
    }

    /**
     * ShowData copies the slides and both button states into a new state. Every other result
     * returns the current state unchanged, so navigation and errors never alter it.
     */
    override fun reduce(
        result: OnboardingResult,
        currentViewState: OnboardingViewState
    ): OnboardingViewState {
        return when (result) {
            is OnboardingResult.ShowData -> {
                currentViewState.copy(
                    highlights = result.highlights,
                    primaryButton = result.signInPrimaryButton,
                    secondaryButton = result.signInSecondaryButton
                )
            }
            is OnboardingResult.SendAnalytics -> {
                // The event is logged each time a SendAnalytics result is reduced.
                sendAnalytics(result.event)
                currentViewState
            }
           else -> currentViewState
        }
    }

    /**
     * ShowData and SendAnalytics map to null, which yields no effect for them. NoResult instead
     * yields an explicit NoEffect.
     */
    override fun toEvent(result: OnboardingResult): OnboardingEffect? {
        return when (result) {
            is OnboardingResult.NoResult -> OnboardingEffect.NoEffect
            is OnboardingResult.ShowScreen -> OnboardingEffect.ShowScreen(result.screenId, result.params)
            is OnboardingResult.StartActivity -> OnboardingEffect.StartActivity(result.intent)
            is OnboardingResult.GenericError -> OnboardingEffect.GenericError(result.throwable)
            else -> null
        }
    }

    //endregion

    private fun toSignInResult(action: SignInAction) : OnboardingResult {
        // Copies the handler's decision into the matching OnboardingResult field for field, for
        // both the ShowScreen and StartActivity cases.
        return when (action) {
            is SignInAction.ShowScreen -> {
                OnboardingResult.ShowScreen(action.screenId, action.params)
            }
            is SignInAction.StartActivity -> {
                OnboardingResult.StartActivity(action.intent)
            }
        }
    }

    /**
     * Each slide pairs one drawable id with its localized title key. The arguments follow the
     * Highlights constructor order: intro, flashback, search, potd.
     */
    private fun buildHighlights() : Highlights {
        val intro = Slide(assetsDrawables.introResId, localization.getString("onboarding_intro_slide_title"))
        val flash = Slide(assetsDrawables.flashbackResId, localization.getString("onboarding_flashback_slide_title"))
        val search = Slide(assetsDrawables.searchResId, localization.getString("onboarding_search_slide_title"))
        val potd = Slide(assetsDrawables.potdResId, localization.getString("onboarding_potd_slide_title"))
        return Highlights(intro, flash, search, potd)
    }

    /**
     * Every analytics call in this class goes through here to the injected monitor.
     */
    private fun sendAnalytics(event: Event) {
        analytics.logEvent(event)
    }
}
