/*
 * Runs an email validation screen by sending user actions to a view model and drawing what comes
 * back. Clicks and dialog input become EmailValidationIntent values pushed into intentSubject,
 * which bind hands to the view model. The view model's states are drawn by renderState and its
 * events are shown as toasts, both on the main thread. onStart builds the subject and all the
 * wiring, so it must run before onResume pushes its refresh intent; Android calls them in that
 * order. Any !! access to binding needs the view to exist.
 */
package com.gallavio.ui.emailvalidation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.lifecycle.ViewModelProvider

import com.gallavio.platform.DialogManager
import com.gallavio.util.StringUtils

import io.reactivex.subjects.PublishSubject

import messages.MessageLookup

import app.mvi.ViewModelFactories

import app.screen.ScreenNavigator

import app.email.EmailEvent

class EmailValidationFragment : com.gallavio.android.activities.BaseFragment()
{
    /**
     * Set in onCreateView and cleared in onDestroyView, so the view is not held after it is torn
     * down; each !! access depends on this window.
     */
    private var binding: app.ui.binding.FragEmailValidationBinding? = null
    /**
     * Recreated on every onStart; reading it before the first onStart throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var intentSubject: io.reactivex.subjects.PublishSubject<emailvalidation.EmailValidationIntent>

    private val localizationManager: MessageLookup by lazy {
        app.wiring.AppFactory.getExperiments()
    }

    private val displayManager: ScreenNavigator by lazy {
        app.wiring.AppFactory.getUploadStatus()
    }

    private val dialogManager: DialogManager by lazy {
        app.wiring.AppFactory.getDialogManager()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View
    {
        binding = app.ui.binding.FragEmailValidationBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
        binding = null
    }

    override fun onResume()
    {
        super.onResume()
        // Asks for fresh data each time the screen comes back to the foreground, using the subject
        // created in the onStart that always comes first.
        intentSubject.onNext(emailvalidation.EmailValidationIntent.RefreshIntent)
    }

    override fun onStart()
    {
        super.onStart()
        intentSubject = PublishSubject.create()
        with (
            ViewModelProvider(this, ViewModelFactories.create {
                app.wiring.AppFactory.createSyncCapabilities(context)
                    .let { userEmailRepository ->
                        emailvalidation.EmailValidationViewModel(
                            userEmailRepository,
                            localizationManager,
                            app.email.EmailValidationActions(userEmailRepository)
                        )
                    }
            })[emailvalidation.EmailValidationViewModel::class.java]
        ) {
            lifecycleDisposable().add(
                states
                    .observeOn(schedulers.MainThreadScheduler.mainThread())
                    .subscribe { state -> renderState(state) }
            )
            lifecycleDisposable().add(
                events
                    .observeOn(schedulers.MainThreadScheduler.mainThread())
                    .subscribe { event -> handleEvent(event) }
            )
            com.jakewharton.rxbinding2.view.RxView
                .clicks(binding!!.sendEmailButton)
                .filter { isDisplayAllowed }
                .map { emailvalidation.EmailValidationIntent.SendValidationEmailIntent }
                .subscribe(intentSubject)
            // Opening the dialog sends no intent; an intent is sent only later, from
            // insertEmailListener.
            com.jakewharton.rxbinding2.view.RxView
                .clicks(binding!!.changeEmailButton)
                .filter { isDisplayAllowed }
                .subscribe { showInsertEmailDialog() }
            bind(intentSubject) {

            }
        }
    }

    /**
     * Starts with empty text; the entered value goes to insertEmailListener, and null is passed
     * for the cancel callback.
     */
    private fun showInsertEmailDialog() =
        dialogManager
            .showActivityEditTextDialog (
                activity,
                localizationManager.getMessage("insert_email_dialog_title"),
                "",
                false,
                localizationManager.getMessage("insert_email_dialog_ok"),
                insertEmailListener,
                localizationManager.getMessage("insert_email_dialog_cancel"),
                null
            )

    private val insertEmailListener = object : DialogManager.InputCallback
    {
        override fun onTextEntered(input: String)
        {
            if (isValidEmail(input))
            {
                intentSubject.onNext(emailvalidation.EmailValidationIntent.SaveEmailIntent(input.trim()))
            }
            else
            {
                // When validation fails, whitespace-only or empty input gets the empty-address
                // toast, and any other input gets the invalid-address toast.
                if (input.isBlank())
                {
                    displayManager.postToast(localizationManager.getMessage("common_empty_email_address"))
                }
                else
                {
                    displayManager.postToast(localizationManager.getMessage("common_invalid_email_address"))
                }
            }
        }
    }

    private fun isValidEmail(email: String): Boolean =
        StringUtils.isValidEmail(email.trim())

    private val isDisplayAllowed: Boolean
        get() = displayManager.isConnectedOrToast()

    private fun renderState(state: emailvalidation.EmailValidationViewState)
    {
        with (binding!!) {
            // A loading state only toggles the progress indicator; the text fields below are still
            // updated from the same state.
            if (state.loading)
            {
                progress.show()
            }
            else
            {
                progress.hide()
            }
            text.text = state.message
            mainEmailText.text = state.mainEmailText
            sendEmailButton.visibility = if (state.sendEmailButtonVisible) View.VISIBLE else View.GONE
            sendEmailButton.text = state.sendEmailButtonText
            // The card and the send button share sendEmailButtonVisible, so they are always shown
            // or hidden together.
            card.visibility = if (state.sendEmailButtonVisible) View.VISIBLE else View.GONE
            // A null icon leaves the image that is already shown in place.
            state.icon?.let { icon ->
                binding!!.icon.setImageResource(icon)
            }

        }
    }

    private fun handleEvent(event: EmailEvent)
    {
        // Every EmailEvent type listed here ends in the same long toast that shows its message.
        when (event)
        {
            is EmailEvent.ValidationEmailSentEvent -> showToast(event.message)
            is EmailEvent.EmailUpdatedEvent -> { showToast(event.message) }
            is EmailEvent.ErrorEvent -> showToast(event.message)
        }
    }
    private fun showToast (message: String) =
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()

}
