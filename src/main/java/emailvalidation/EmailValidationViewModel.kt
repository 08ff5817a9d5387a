/*
 * Drives an email validation screen as an MVI loop: user intents, plus email lists pushed by the
 * email client, become actions that the action processor turns into results. Each result is folded
 * into a private InnerViewModel holding the email list, a loading flag and an error code. That
 * state is then mapped to the flat EmailValidationViewState with localized texts and icons. Send,
 * update and error results also become one-off message events.
 */
package emailvalidation

import app.email.EmailEvent
import app.email.EmailResult
import app.email.EmailValidationAction
import app.email.EmailValidationActions
import app.mvi.MviViewModel
import com.gallavio.profile.model.Email
import com.gallavio.sapi.SAPIException
import email.EmailClient
import icons.IconResources
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import messages.MessageLookup

class EmailValidationViewModel(
        private val userEmailRepository: EmailClient,
        private val localization: MessageLookup,
        private val actionProcessor: EmailValidationActions
) : MviViewModel<EmailValidationIntent, EmailValidationViewState, EmailValidationAction, EmailResult, EmailEvent>() {

    /**
     * Merges the client's email stream in as EmailsUpdated intents, so list changes from the
     * client take the same intent-to-action path as user taps before the base bind runs.
     */
    override fun bind(intents: Observable<EmailValidationIntent>, callback: (() -> Unit)?) {
        val intentsWithReduxObservable = intents.mergeWith(
                userEmailRepository.observeEmails()
                        .map { EmailValidationIntent.EmailsUpdated(it) }
        )
        super.bind(intentsWithReduxObservable, callback)
    }

    override fun createTransformer(): ObservableTransformer<EmailResult, EmailValidationViewState> =
            ObservableTransformer<EmailResult, EmailValidationViewState> {
                // scan is seeded with an empty InnerViewModel and emits that seed first, so the
                // view starts empty; each result is then folded with the InnerViewModel overload
                // of reduce, never the view-state overload.
                it.scan(getInitialState()) { internalState, result -> reduce(result, internalState) }
                        .map { internalState -> toViewStateOf(internalState) }
            }

    override fun intentToAction(intent: EmailValidationIntent, currentViewState: EmailValidationViewState): Observable<EmailValidationAction> = when (intent) {
        is EmailValidationIntent.RefreshIntent -> Observable.just(EmailValidationAction.RefreshEmailsAction)
        is EmailValidationIntent.EmailsUpdated -> Observable.just(EmailValidationAction.EmailsUpdated(intent.emails))
        is EmailValidationIntent.SendValidationEmailIntent -> Observable.just(EmailValidationAction.SendValidationEmail)
        is EmailValidationIntent.SaveEmailIntent -> Observable.just(EmailValidationAction.SaveEmail(intent.email))
    }

    override fun execute(action: EmailValidationAction): Observable<EmailResult> = when (action) {
        is EmailValidationAction.RefreshEmailsAction -> actionProcessor.refreshEmails()
        is EmailValidationAction.EmailsUpdated -> actionProcessor.performAction(action)
        is EmailValidationAction.SaveEmail -> actionProcessor.validateEmail(action)
        is EmailValidationAction.SendValidationEmail -> actionProcessor.sendEmailValidation()
    }

    // View states are built by the transformer from createTransformer, not here
    override fun reduce(result: EmailResult, currentViewState: EmailValidationViewState): EmailValidationViewState =
            initialState()

    fun reduce(result: EmailResult, currentState: InnerViewModel): InnerViewModel {
        // Every new result clears the loading flag and error code unless its branch sets them
        // again, so an error code lasts only until the next result.
        val dataState = currentState.copy(loading = false, errorCode = null)
        // A refresh rebuilds the state from its list alone, which also resets loading and error; a
        // validated result switches loading on, and an unknown error is recorded as the code
        // generic.
        return when (result) {
            is EmailResult.RefreshResult -> InnerViewModel(result.emails)
            is EmailResult.EmailUpdatedResult -> dataState.updateEmail(result.email)
            is EmailResult.EmailValidationSentResult -> dataState.updateEmail(result.email)
            is EmailResult.EmailValidatedResult -> dataState.copy(loading = true)
            is EmailResult.EmailErrorResult.ErrorCodeResult -> dataState.copy(errorCode = result.errorCode)
            is EmailResult.EmailErrorResult.UnknownErrorResult -> dataState.copy(errorCode = "generic")
        }
    }

    /**
     * Only send, update and error results produce an event; refresh and validated results yield
     * null.
     */
    override fun toEvent(result: EmailResult): EmailEvent? = when (result) {
        is EmailResult.EmailValidationSentResult -> emailSentMessage(result.email.address)
        is EmailResult.EmailUpdatedResult -> emailUpdatedMessage(result.email.address)
        is EmailResult.EmailErrorResult.ErrorCodeResult -> buildErrorMessage(result.errorCode)
        is EmailResult.EmailErrorResult.UnknownErrorResult -> genericErrorMessage()
        else -> null
    }

    private fun getInitialState(): InnerViewModel = InnerViewModel.empty()

    override fun initialState(): EmailValidationViewState = EmailValidationViewState.empty()

    /**
     * A SAPIException keeps its server code so a specific localized error can be looked up; any
     * other throwable collapses to the unknown error.
     */
    override fun errorState(throwable: Throwable): EmailResult.EmailErrorResult {
        return if (throwable is SAPIException) {
            EmailResult.EmailErrorResult.ErrorCodeResult(throwable.code)
        } else {
            EmailResult.EmailErrorResult.UnknownErrorResult
        }
    }

    /**
     * The literal placeholder ${EMAIL} in the localized text is replaced by the address; a text
     * without it is used unchanged.
     */
    private fun emailUpdatedMessage(email: String) = EmailEvent.EmailUpdatedEvent(
            localization.getMessage("email_validation_event_email_updated")
                    .replace("\${EMAIL}", email)
    )

    private fun emailSentMessage(email: String) = EmailEvent.ValidationEmailSentEvent(
            localization.getMessage("email_validation_event_email_just_sent")
                    .replace("\${EMAIL}", email)
    )

    private fun genericErrorMessage() = EmailEvent.ErrorEvent(
            localization.getErrorMessage("generic", emailValidationContext)
    )

    private fun buildErrorMessage(errorCode: String): EmailEvent.ErrorEvent {
        val message = localization.getErrorMessage(errorCode, emailValidationContext)
        return EmailEvent.ErrorEvent(
                message
        )
    }

    companion object {
        private const val emailValidationContext = "emailvalidation"
    }

    private fun toViewStateOf(internalState: InnerViewModel) = internalState.toViewState()

    /**
     * containsEmail is true when the address is absent, so a new address is appended at the end
     * and a known one is swapped in place; for example updating b in [a, b] gives [a, b'], while c
     * gives [a, b, c].
     */
    private fun InnerViewModel.updateEmail(email: Email) =
            if (containsEmail(email))
                addEmail(email)
            else
                replaceEmail(email)

    fun InnerViewModel.toViewState(): EmailValidationViewState {

        val core = when {
            emails.isEmpty() -> EmailValidationViewState.empty()
            // With several emails, the status, message, button and icon come from the last
            // non-principal email, while the shown address is the first principal one, or the last
            // email when none is principal; for [a principal, b, c] the text is a and the details
            // are c's.
            emails.size != 1 -> { // we don't care to display two lines: at this point an email needs to be here
                val main = emails.firstOrNull { it.principal }
                        ?: emails.last()
                emailToViewState(emails.last { !it.principal })
                        .copy(mainEmailText = main.address )

            }
            else -> emailToViewState(emails.single())
        }
        // The loading flag is carried over from the internal state whichever branch built the
        // fields.
        return core.copy(loading = loading)
    }

    private fun emailToViewState(email: Email) =
        EmailValidationViewState(
                mainEmailText = email.address,
                message = toMainEmailText(email),
                sendEmailButtonVisible = shouldShowSendButton(email.status),
                sendEmailButtonText = toButtonText(email.status),
                icon = toIconRes(email.status)
        )

    /**
     * The send button shows only for NOT_YET_VALIDATED and INVALID, the two statuses for which
     * toButtonText returns a non-empty label.
     */
    private fun shouldShowSendButton(mainEmailStatus: Email.Status) = when (mainEmailStatus) {
        Email.Status.NOT_YET_VALIDATED -> true
        Email.Status.VALID -> false
        Email.Status.VALIDATING -> false
        Email.Status.INVALID -> true
    }

    private fun toButtonText(mainEmailStatus: Email.Status) = when (mainEmailStatus) {
        Email.Status.NOT_YET_VALIDATED -> localization.getMessage("email_validation_button_text_send_email")
        Email.Status.INVALID -> localization.getMessage("email_validation_button_text_resend_email")
        else -> ""
    }

    /**
     * NOT_YET_VALIDATED and VALIDATING share the pending icon, so the icon alone does not tell
     * them apart.
     */
    private fun toIconRes(mainEmailStatus: Email.Status) = when (mainEmailStatus) {
        Email.Status.VALID -> IconResources.validIcon
        Email.Status.VALIDATING -> IconResources.pendingIcon
        Email.Status.INVALID -> IconResources.invalidIcon
        Email.Status.NOT_YET_VALIDATED -> IconResources.pendingIcon
    }

    private fun toMainEmailText(email: Email): String {
        val statusLabel = when (email.status) {
            Email.Status.NOT_YET_VALIDATED -> "not_yet_validated"
            Email.Status.VALID -> "valid"
            Email.Status.VALIDATING -> "validating"
            Email.Status.INVALID -> "invalid"
        }

        // The status label is passed with the email_validation_message key, then the ${EMAIL}
        // placeholder in the returned text gets the address.
        return localization.getMessageWithFallback(
                "email_validation_message",
                statusLabel
        ).replace("\${EMAIL}", email.address)
    }

    /**
     * Internal state kept by the scan; emails stay in arrival order, which matters because
     * toViewState reads the last entries.
     */
    data class InnerViewModel (
            val emails: List<Email>,
            val loading: Boolean = false,
            val errorCode: String? = null
    ) {
        companion object {
            fun empty() = InnerViewModel(emptyList())
        }

        // true when no email with the same address is in the list
        fun containsEmail(email: Email) = emails.firstOrNull { it.address == email.address } == null

        fun addEmail(email: Email) =
                copy(emails = emails.toMutableList().apply { add(email) }.toList())

        /**
         * Replaces every entry with the same address, keeping its position and the list length.
         */
        fun replaceEmail(email: Email) =
                copy(emails = emails.map { if (it.address == email.address) email else it }.toList())
    }
}
