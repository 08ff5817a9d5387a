/*
 * Renders the email save-and-verify screen as a FrameLayout and routes user actions into a
 * presenter. The view inflates its binding in the constructor. bind() wires the save and change
 * buttons to a text-entry dialog and the verify button to an intent. It builds the presenter,
 * feeds it intentsRelay, and renders the presenter's state and event streams on the main thread.
 * Dialog input comes back through dialogListener, which either pushes a SaveEmail intent or shows
 * a toast. All subscriptions live in one CompositeDisposable, and bind() returns it to the caller
 * for disposal.
 */
package com.gallavio.ui.zalleria

import android.accounts.AccountManager
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import com.gallavio.platform.DialogManager
import com.jakewharton.rxrelay2.PublishRelay
import app.ui.binding.ZalleRiaBinding
import app.email.EmailEvent
import app.email.EmailValidationActions
import app.zalleria.ZalleRiaEvent
import app.zalleria.ZalleRiaPresenter
import app.zalleria.ZalleRiaViewState
import io.reactivex.functions.Function as RxFunction
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import app.permissions.Permissions
import schedulers.MainThreadScheduler
import com.jakewharton.rxbinding2.view.RxView
import app.wiring.AppFactory
import com.gallavio.client.controller.Controller

class ZalleRiaView(
    val activity: Activity
) : FrameLayout(activity) {

    /**
     * Each subscription made in bind is added here, so disposing the returned object stops all of
     * them.
     */
    private val disposables = CompositeDisposable()
    /**
     * Carries the single intent stream that both the dialog callback and the verify-button mapper
     * write into, and that is handed to the presenter in bind.
     */
    private val intentsRelay = PublishRelay.create<ZalleRiaEvent>()
    private val binding = ZalleRiaBinding.inflate(LayoutInflater.from(context), this, true)

    private val dialogListener = object : DialogManager.InputCallback {
        override fun onTextEntered(inputText: String?) {
            // Text that passes isBlankInput is sent trimmed as SaveEmail. Otherwise,
            // whitespace-only text gets the empty-address toast and any other text gets the
            // invalid-address toast.
            if (isBlankInput(inputText!!)) {
                intentsRelay.accept(ZalleRiaEvent.SaveEmail(inputText.trim()))
            } else if (inputText.isBlank()) {
                displayManager.postToast(localization.getString("common_empty_email_address"))
            } else {
                displayManager.postToast(localization.getString("common_invalid_email_address"))
            }
        }
    }

    /**
     * These lazy properties are resolved on first use rather than during construction.
     */
    private val localization by lazy { Controller.getInstance().sourceManager }
    private val displayManager by lazy { AppFactory.getUploadStatus() }
    private val dialogManager by lazy { AppFactory.getDialogManager() }

    private fun createPresenter(): ZalleRiaPresenter? {
        // Yields null when there is no context. In that case bind subscribes to nothing from a
        // presenter, and intents go nowhere.
        return context?.applicationContext?.let { applicationContext ->
            val userEmailRepository = AppFactory.createSyncCapabilities(applicationContext)
            val actionProcessor =
                EmailValidationActions(
                    userEmailRepository
                )
            val localization = Controller.getInstance().sourceManager
            val androidAccountManager = AccountManager.get(applicationContext)
            val permissionChecker = Permissions.PermissionChecker.of(applicationContext)
            ZalleRiaPresenter(
                userEmailRepository,
                localization,
                actionProcessor,
                androidAccountManager,
                permissionChecker
            )
        }
    }

    private val isDisplayAllowed: Boolean
        get() = displayManager.isConnectedOrToast()

    private fun showInsertEmailDialog() {
        // Opens with an empty prefilled value, and the entered text is delivered to
        // dialogListener.
        dialogManager.showActivityEditTextDialog(
            activity,
            localization.getString("insert_email_dialog_title"),
            "",
            false,
            localization.getString("insert_email_dialog_ok"),
            dialogListener,
            localization.getString("insert_email_dialog_cancel"),
            null
        )
    }

    private fun updateView(state: ZalleRiaViewState) {
        binding.run {
            // The outer layout is always made visible once any state arrives.
            layout.visibility = visibilityOf(true)
            progress.visibility = visibilityOf(state.loading)
            title.text = state.title
            mainText.text = highlightText(state.mainText, state.emailAddress)
            // Loading takes priority over the section flags. For example, loading=true with
            // saveLayoutVisible=true shows the progress bar and hides the save layout.
            saveEmailLayout.visibility = visibilityOf(!state.loading && state.saveLayoutVisible)
            verifyEmailLayout.visibility =
                visibilityOf(!state.loading && state.verifyLayoutVisible)
            verifyButton.text = state.verifyButtonText
            // A null icon leaves the previously set image in place.
            state.icon?.let { icon.setImageResource(it.toInt()) }
        }
    }

    private fun showMessage(event: EmailEvent) {
        when (event) {
            is EmailEvent.EmailUpdatedEvent -> showToast(event.message)

            is EmailEvent.ValidationEmailSentEvent -> showToast(event.message)

            is EmailEvent.ErrorEvent -> showToast(event.message)
        }
    }

    private fun showToast(message: String) =
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()

    private fun visibilityOf(boolean: Boolean) =
        if (boolean) {
            View.VISIBLE
        } else {
            View.GONE
        }

    /**
     * Each call adds a fresh set of subscriptions to the same composite and builds a new
     * presenter.
     */
    fun bind(): Disposable {
        disposables.add(RxView.clicks(binding.saveButton)
            .filter { isDisplayAllowed }
            .subscribe { showInsertEmailDialog() })

        disposables.add(RxView.clicks(binding.changeButton)
            .filter { isDisplayAllowed }
            .subscribe { showInsertEmailDialog() })

        // Verify clicks become Dismissed intents pushed into the relay, whereas save and change
        // clicks open the dialog.
        disposables.add(RxView.clicks(binding.verifyButton)
            .filter { isDisplayAllowed }
            .map(ClickIntentMapper)
            .subscribe(intentsRelay))

        val presenter = createPresenter()
        // Both presenter streams are observed on the main thread, so updateView and showMessage
        // touch views there.
        presenter
            ?.states
            ?.observeOn(MainThreadScheduler.get())
            ?.subscribe { viewState -> updateView(viewState) }
            ?.let { disposables.add(it!!) }

        presenter
            ?.events
            ?.observeOn(MainThreadScheduler.get())
            ?.subscribe { emailViewEvent -> showMessage(emailViewEvent) }
            ?.let { disposables.add(it!!) }

        // Hands the relay to the presenter as its intent source, with an empty trailing lambda.
        presenter?.bind(intentsRelay) { }

        return disposables
    }

    /**
     * Ignores the click value and always returns the Dismissed object.
     */
    private object ClickIntentMapper : RxFunction<Any, ZalleRiaEvent.Dismissed> {

        override fun apply(it: Any): ZalleRiaEvent.Dismissed {
            return ZalleRiaEvent.Dismissed
        }
    }
}
