/*
 * Shows an onboarding screen made of a four-page carousel, which moves to the next page every
 * three seconds, and two sign-in buttons, all driven by a model-view-intent view model. onCreate
 * builds the view model and subscribes to its states and events on the main thread. It then binds
 * the intents subject and sends Initialize. Button clicks and Initialize go back to the view model
 * through that one shared subject. Effects coming out navigate, start an activity, finish the
 * screen, or show and report an error. Subscriptions live in one CompositeDisposable, the carousel
 * timer is held on its own, and onDestroy tears down both.
 */
package com.gallavio.android.activities.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.PagerAdapter
import app.mvi.ViewModelFactories
import app.screen.ScreenNavigator
import app.screen.ScreenView
import app.ui.binding.ActOnboardingBinding
import app.wiring.AppFactory
import com.gallavio.android.AppInitializer
import com.gallavio.android.NonFatalError
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.SendLogEasterEggController
import com.gallavio.client.controller.ToastHelper
import com.gallavio.util.Log
import com.gallavio.util.RxUtils
import com.gallavio.zefiro.R
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.SerialDisposable
import io.reactivex.subjects.PublishSubject
import onboarding.ButtonState
import onboarding.OnboardingAssetsDrawables
import onboarding.OnboardingIntent
import onboarding.OnboardingViewModel
import onboarding.OnboardingViewState
import java.util.concurrent.TimeUnit
import io.reactivex.functions.Consumer
import functional.Supplier

/**
 * Implements ScreenView, so it can hand itself and its screen id to helpers such as the easter egg
 * controller created for each carousel page.
 */
class OnboardingActivity : AppCompatActivity(), ScreenView {
    
    /**
     * This is declared before appInitializer, which works because both are lazy: nothing is
     * resolved until first use, for example when a ShowScreen effect arrives.
     */
    private val displayManager: ScreenNavigator by lazy { appInitializer.homeScreen }
    private val localization by lazy { appInitializer.localization }
    private val appInitializer by lazy { AppInitializer.getInstance() }

    /**
     * Set in onCreate before any subscription starts. Rendering and the auto-slide timer read it
     * later.
     */
    private lateinit var binding : ActOnboardingBinding

    /**
     * This is null until the first startAutoSlide call. It is kept out of disposables so the timer
     * can be cancelled and restarted many times, and onDestroy cancels it separately.
     */
    private var autoSlideSubscription: Disposable? = null

    private lateinit var viewModel: OnboardingViewModel
    private val disposables = CompositeDisposable()
    /**
     * A SerialDisposable holds at most one click subscription, and setting a new one disposes the
     * old one. Because it is added to disposables, onDestroy also disposes whichever subscription
     * is current.
     */
    private val primaryButtonClicks = SerialDisposable().also { disposables.add(it) }
    private val secondaryButtonClicks = SerialDisposable().also { disposables.add(it) }
    /**
     * Created in onCreate before viewModel.bind uses it, and completed in onDestroy.
     */
    private lateinit var intents: PublishSubject<OnboardingIntent>

    /**
     * Read by createViewModel, so it must be assigned before the ViewModelProvider call in
     * onCreate.
     */
    private lateinit var assetsDrawables: OnboardingAssetsDrawables

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActOnboardingBinding.inflate(layoutInflater)

        setContentView(binding.root)

        // This has to happen before the provider call below, because the factory lambda reads
        // assetsDrawables when it runs.
        assetsDrawables = OnboardingAssetsDrawables(
            introResId = 2131232420,
            flashbackResId = 2131232419,
            searchResId = 2131232422,
            potdResId = 2131232421
        )

        // PublishSubject creates a new Observable, and returns and Observer.
        // With PublishSubject:
        // - you can subscribe an observable to intents using intents.subscribe(observable)
        // - you push a value into intents using intents.onNext(intentValue)
        intents = PublishSubject.create()

        // ViewModelProvider reuses an existing OnboardingViewModel for this activity if one
        // exists, for example after a rotation. The factory, and with it the assets passed in, is
        // used only when no instance exists yet.
        viewModel = ViewModelProvider(this, ViewModelFactories.create {
            createViewModel()
        }).get(OnboardingViewModel::class.java)

        // //////////////
        //    RX
        // //////////////

        // Renders the view on each new state.
        disposables.add(
            viewModel.states
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ viewState -> renderViewState(viewState) }, ViewStateErrorHandler)
        )

        // Handles effects one at a time.
        disposables.add(
            viewModel.events
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ effect -> handleEffect(effect) }, EventErrorHandler)
        )

        // A PublishSubject does not replay earlier values to later subscribers. Sending Initialize
        // from this callback, after the view model has subscribed, means the value is not lost.
        viewModel.bind(intents) {
            // After having subscribed to the intents,
            // sends an intent to notify that the activity is initialized.
            intents.onNext(OnboardingIntent.Initialize)
        }
    }

    /**
     * Runs only when the provider needs a new instance, and depends on assetsDrawables already
     * being set.
     */
    private fun createViewModel() : OnboardingViewModel {
        return AppFactory.createOnboardingViewModel(this, assetsDrawables)
    }

    /*
        Rendering the view state.
        According to the Model-View-Intent paradigm:
        - The view renders the provided view state, without any logic.
        - The Intent emitted by the UI are purpose-specific and described at the highest
        possible level in the code, which is the view itself.
     */

    private fun renderViewState(viewState: OnboardingViewState) {
        // Each part of the state is nullable, and a null part leaves that part of the screen as it
        // is. A non-null highlights rebuilds the carousel adapter and restarts the timer.
        // distinctUntilChanged upstream skips a state equal to the previous one.
        viewState.highlights?.apply {
            setupCarousel(this)
        }

        viewState.primaryButton?.apply {
            renderPrimaryButton(this)
        }

        viewState.secondaryButton?.apply {
            renderSecondaryButton(this)
        }
    }

    /*
        Handling effects.
        These are executed one at a time on the main thread, so that:
        - They are not executed concurrently with one another.
        - They are not running concurrently with rendering.
        According to the Model-View-Intent paradigm, any side effect that is executed by the UI
        should be expressed through this dedicated stream.
    */

    private fun handleEffect(effect: OnboardingViewModel.OnboardingEffect) {
        // GenericError shows a toast, logs the error and reports it as non-fatal. ShowScreen goes
        // to the navigator and StartActivity launches the given Intent. NoEffect closes this
        // activity.
        when (effect) {
            is OnboardingViewModel.OnboardingEffect.GenericError -> {
                showError()
                // The message is supplied lazily, so Log only builds it when it needs it.
                val errorText = object : Supplier<String> {
                    override fun get(): String = "Error!"
                }
                Log.e(TAG, errorText, effect.throwable)
                NonFatalError.of(TAG).report(effect.throwable)
            }
            is OnboardingViewModel.OnboardingEffect.ShowScreen -> displayManager.showScreenWithData(effect.screenId, effect.params)
            is OnboardingViewModel.OnboardingEffect.StartActivity -> startActivity(effect.intent)
            is OnboardingViewModel.OnboardingEffect.NoEffect -> finish()
        }
    }

    /**
     * This runs on every state that carries a primary button, so the click subscription is
     * replaced on each render rather than piling up.
     */
    private fun renderPrimaryButton(primaryButton: ButtonState) {
        // Button visibility is rendered through this dedicated button state.
        // The RX pipeline allows to decouple the business logic from the UI:
        // in this case, the Activity does not need to know whether the button is
        // visible or not, but rather just has to render the state it receives.

        // Since this is an observable, we need to keep track of the subscriptions to dispose them
        // Activity.onDestroy. The previous one is disposed first: disposing clears the button's
        // click listener.
        primaryButtonClicks.set(null)
        // Each click, on any render, pushes SignInPrimaryButtonPressed into the same intents
        // subject the view model is bound to.
        primaryButtonClicks.set(RxView.clicks(binding.primaryButton).subscribe {
            intents.onNext(OnboardingIntent.SignInPrimaryButtonPressed)
        })

        with(binding.primaryButton) {
            // GONE removes the button from the layout, not just from view.
            visibility = if (primaryButton.visible) View.VISIBLE else View.GONE
            text = primaryButton.text
        }
    }

    /**
     * Follows the same steps as renderPrimaryButton, but for the secondary button and its own
     * intent.
     */
    private fun renderSecondaryButton(secondaryButton: ButtonState) {
        secondaryButtonClicks.set(null)
        secondaryButtonClicks.set(RxView.clicks(binding.secondaryButton).subscribe {
            intents.onNext(OnboardingIntent.SignInSecondaryButtonPressed)
        })

        with(binding.secondaryButton) {
            visibility = if (secondaryButton.visible) View.VISIBLE else View.GONE
            text = secondaryButton.text
        }
    }


    /**
     * The argument is a localization key, so the toast text follows the current language.
     */
    private fun showError() {
        ToastHelper.showLocalizedToast("common_something_went_wrong_please_try_again")
    }

    /**
     * Each call replaces the adapter, rebinds the dots indicator and restarts the auto-slide
     * timer.
     */
    private fun setupCarousel(highlights: OnboardingViewModel.Highlights) {

        // With 4 pages and a limit of 3, every page is within 3 of the current one. Once created,
        // no page is destroyed while the adapter is in place.
        binding.pager.offscreenPageLimit = PAGES_TO_KEEP_IN_MEMORY

        binding.pager.adapter = object : PagerAdapter() {
            // instantiateItem returns the page view itself, so the key object and the view are the
            // same instance.
            override fun isViewFromObject(view: View, other: Any): Boolean = view == other
            override fun getCount(): Int = PAGES
            override fun destroyItem(parent: ViewGroup, position: Int, other: Any) {
                parent.removeView(other as View)
            }

            // The page is inflated without attaching and then added by hand, because a
            // PagerAdapter must add its own views to the container.
            override fun instantiateItem(parent: ViewGroup, position: Int): Any {
                val inflater = LayoutInflater.from(applicationContext)
                val viewPage: View = inflater.inflate(R.layout.fra_onboarding_carousel_page, parent, false)
                parent.addView(viewPage)
                // Position selects which one of the four descriptions is visible and which
                // highlight supplies the image and title. Only 0 to 3 occur because getCount
                // returns PAGES. INVISIBLE, unlike GONE, keeps the hidden descriptions' space in
                // the layout.
                when (position) {
                    0 ->{
                        viewPage.findViewById<TextView>(R.id.onboarding_carousel_description_intro).visibility = View.VISIBLE
                        viewPage.findViewById<TextView>(R.id.onboarding_carousel_description_flashback).visibility = View.INVISIBLE
                        viewPage.findViewById<TextView>(R.id.onboarding_carousel_description_search).visibility = View.INVISIBLE
                        viewPage.findViewById<TextView>(R.id.onboarding_carousel_description_potd).visibility = View.INVISIBLE
                        viewPage.findViewById<ImageView>(R.id.onboarding_carousel_image).setImageResource(highlights.intro.image)
                        viewPage.findViewById<TextView>(R.id.onboarding_carousel_title).text = highlights.intro.title
                    }
                    1 -> {
                        with(viewPage) {
                            findViewById<TextView>(R.id.onboarding_carousel_description_intro).visibility = View.INVISIBLE
                            findViewById<TextView>(R.id.onboarding_carousel_description_flashback).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.onboarding_carousel_description_search).visibility = View.INVISIBLE
                            findViewById<TextView>(R.id.onboarding_carousel_description_potd).visibility = View.INVISIBLE
                            findViewById<ImageView>(R.id.onboarding_carousel_image).setImageResource(highlights.flashback.image)
                            findViewById<TextView>(R.id.onboarding_carousel_title).text = highlights.flashback.title
                        }
                    }
                    2 -> {
                        viewPage.findViewById<TextView>(R.id.onboarding_carousel_description_intro).visibility = View.INVISIBLE
                        viewPage.findViewById<TextView>(R.id.onboarding_carousel_description_flashback).visibility = View.INVISIBLE
                        viewPage.findViewById<TextView>(R.id.onboarding_carousel_description_search).visibility = View.VISIBLE
                        viewPage.findViewById<TextView>(R.id.onboarding_carousel_description_potd).visibility = View.INVISIBLE
                        viewPage.findViewById<ImageView>(R.id.onboarding_carousel_image).setImageResource(highlights.search.image)
                        viewPage.findViewById<TextView>(R.id.onboarding_carousel_title).text = highlights.search.title
                    }
                    3 -> {
                        viewPage.findViewById<TextView>(R.id.onboarding_carousel_description_intro).visibility = View.INVISIBLE
                        viewPage.findViewById<TextView>(R.id.onboarding_carousel_description_flashback).visibility = View.INVISIBLE
                        viewPage.findViewById<TextView>(R.id.onboarding_carousel_description_search).visibility = View.INVISIBLE
                        viewPage.findViewById<TextView>(R.id.onboarding_carousel_description_potd).visibility = View.VISIBLE
                        viewPage.findViewById<ImageView>(R.id.onboarding_carousel_image).setImageResource(highlights.potd.image)
                        viewPage.findViewById<TextView>(R.id.onboarding_carousel_title).text = highlights.potd.title
                    }
                }

                // Every page gets its own controller attached to its view.
                val easterEggController = SendLogEasterEggController.create(localization, getScreenActivity())
                easterEggController.attachEasterEgg(viewPage)

                // Touching a page stops the timer, and lifting the finger or cancelling the touch
                // restarts it, so a full 3 seconds pass before the next slide. Returning false
                // leaves the event unconsumed so the pager can still handle swipes.
                viewPage.setOnTouchListener { _, event ->
                    when(event.action) {
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> startAutoSlide()
                        else -> cancelAutoSlide()
                    }
                    false
                }

                return viewPage
            }
        }

        // Binds the dots to the pager that now has the new adapter.
        binding.dotsIndicator.root.setViewPager(binding.pager)

        startAutoSlide()
    }

    /**
     * The timer is cancelled here, and completing intents ends the view model's subscription to
     * it. Disposing the composite then releases the state, event and button subscriptions.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelAutoSlide()
        intents.onComplete()
        RxUtils.disposeAndNull(disposables)
    }

    /**
     * Cancelling first keeps at most one timer running.
     */
    private fun startAutoSlide() {
        cancelAutoSlide()
        autoSlideSubscription = Observable
            .interval(3, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                // The first tick comes 3 seconds after subscribing. From page 1 it moves to page
                // 2, and from page 3 (PAGES - 1) it wraps to page 0. map is used only for this
                // side effect on the main thread.
                binding.pager.setCurrentItem(if(binding.pager.currentItem == (PAGES - 1)) 0 else binding.pager.currentItem + 1, true)
            }
            .subscribe()
    }

    /**
     * Disposes the timer but keeps the reference, which startAutoSlide replaces on its next call.
     */
    private fun cancelAutoSlide() {
        autoSlideSubscription?.dispose()
    }

    /**
     * Returned to the easter egg controller created for each page.
     */
    override fun getScreenActivity(): OnboardingActivity = this

    override fun getScreenId() = Controller.ScreenID.ONBOARDING_SCREEN_ID

    /*
        Error Handling.

        Unexpected errors are logged and reported as non-fatal errors.
     */

    private object ViewStateErrorHandler : Consumer<Throwable> {
        /**
         * In RxJava an error ends the subscription, so once this runs the screen stops rendering
         * new states.
         */
        override fun accept(e: Throwable) {
            val errorText = object : Supplier<String> {
                override fun get(): String = "Error!"
            }
            Log.e(TAG, errorText, e)
            NonFatalError.of(TAG, "render view state").report(e)
        }
    }

    private object EventErrorHandler : Consumer<Throwable> {
        /**
         * As with states, an error here ends the event subscription, so no later effects are
         * handled.
         */
        override fun accept(e: Throwable) {
            val errorText = object : Supplier<String> {
                override fun get(): String = "Error!"
            }
            Log.e(TAG, errorText, e)
            NonFatalError.of(TAG, "render event").report(e)
        }
    }

    companion object {
        private const val TAG = "OnboardingActivity"

        /**
         * Must match the four positions handled in instantiateItem, and it also sets where the
         * auto-slide wraps.
         */
        private const val PAGES = 4

        /**
         * Works out to 3, enough to keep all of the other pages alive.
         */
        private const val PAGES_TO_KEEP_IN_MEMORY = PAGES - 1
    }
}
