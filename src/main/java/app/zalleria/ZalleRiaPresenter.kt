/*
 * Drives an MVI screen that asks the user to add an email address or to verify a pending one. UI
 * events are merged with the email client's update stream and mapped one-to-one to actions. Each
 * action is handed to the action processor, and any failure becomes an error result through
 * errorState. Results go down two paths. In createTransformer they are folded by scan into the
 * private ViewState, starting from IdleState, and each folded state yields at most one
 * ZalleRiaViewState. In toEvent some results become one-off localized messages.
 */
package app.zalleria

import android.accounts.AccountManager
import app.email.EmailEvent
import app.email.EmailResult
import app.email.EmailValidationAction
import app.email.EmailValidationActions
import app.mvi.MviViewModel
import com.gallavio.profile.model.Email
import com.gallavio.sapi.SAPIException
import email.EmailClient
import functional.Supplier
import icons.IconResources
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import messages.MessageLookup
import app.checks.PermissionsCheck

class ZalleRiaPresenter(
    private val userEmailRepository: EmailClient,
    private val localization: MessageLookup,
    private val actionProcessor: EmailValidationActions,
    private val accountManager: AccountManager,
    private val permissionsCheck: PermissionsCheck
) : MviViewModel<
    ZalleRiaEvent,
    ZalleRiaViewState,
    EmailValidationAction,
    EmailResult,
    EmailEvent
    >() {

    // Emits no view state and completes
    private fun emptyResult() = Maybe.empty<ZalleRiaViewState>()

    // IdleState is swapped for an empty RealState before the result is applied, so the first
    // result always yields a RealState. For example, a first RefreshResult builds the state
    // straight from its email list.
    private fun reduce(result: EmailResult, state: ViewState): ViewState =
        if (state is ViewState.RealState) {
            state.applyResult(result)
        } else {
            ViewState.RealState.empty().applyResult(result)
        }

    // Every branch except RefreshResult clears loading and errorCode first, so an error or a
    // loading flag lasts only until the next result. EmailValidatedResult is the only result that
    // sets loading to true. RefreshResult rebuilds the state from its list, and the defaults reset
    // both flags.
    private fun ViewState.RealState.applyResult(result: EmailResult) =
        when (result) {
            is EmailResult.EmailUpdatedResult -> clearError().withUpdatedEmail(result.email)
            is EmailResult.EmailValidatedResult -> clearError().copy(loading = true)
            is EmailResult.EmailErrorResult.ErrorCodeResult ->
                clearError().copy(errorCode = result.errorCode)
            is EmailResult.EmailErrorResult.UnknownErrorResult ->
                clearError().copy(errorCode = ERROR_GENERIC)
            is EmailResult.EmailValidationSentResult -> clearError().withUpdatedEmail(result.email)
            is EmailResult.RefreshResult -> ViewState.RealState(result.emails)
        }

    // The server-supplied code is used directly as the lookup key in the "emailvalidation" message
    // group.
    private fun buildEmailValidationMessage(errorCode: String) =
        EmailEvent.ErrorEvent(localization.getErrorMessage(errorCode, "emailvalidation"))

    private fun buildGenericValidationMessage() =
        EmailEvent.ErrorEvent(localization.getErrorMessage(ERROR_GENERIC, "emailvalidation"))

    // The backslash stops Kotlin string templating, so the literal "${EMAIL}" placeholder in the
    // localized text is replaced with the address.
    private fun buildEmailSentMessage(email: String) =
        EmailEvent.ValidationEmailSentEvent(
            localization.getMessage(
                "email_validation_event_email_just_sent"
            ).replace("\${EMAIL}", email)
        )

    // Used when the user has no emails at all. The save layout is shown, the verify layout is
    // hidden, and the address is prefilled from the first Google account if one can be read.
    private fun noEmailsViewState(loading: Boolean): Maybe<ZalleRiaViewState> =
        Maybe.just(
            ZalleRiaViewState(
                icon = IconResources.emailIcon,
                title = localization.getMessage("email_invitation_title_no_emails"),
                mainText = localization.getMessage("email_invitation_main_text_no_emails"),
                emailAddress = firstAccountName(),
                saveLayoutVisible = true,
                verifyLayoutVisible = false,
                verifyButtonText = "",
                loading = loading
            )
        )

    // The pending address is substituted into the main text, and the verify layout replaces the
    // save layout.
    private fun notYetValidatedViewState(
        emailAddress: String,
        loading: Boolean
    ): Maybe<ZalleRiaViewState> {
        return Maybe.just(
            ZalleRiaViewState(
                icon = IconResources.emailIcon,
                title = localization.getMessage("email_invitation_title_not_yet_validated"),
                mainText = localization.getMessage("email_invitation_main_text_not_yet_validated")
                    .replace("\${EMAIL}", emailAddress),
                emailAddress = emailAddress,
                saveLayoutVisible = false,
                verifyLayoutVisible = true,
                verifyButtonText = localization.getMessage(
                    "email_invitation_verify_button_text_not_yet_validated"
                ),
                loading = loading
            )
        )
    }

    // Same layout as the not-yet-validated screen, but with the validating icon and its own texts.
    private fun validatingViewState(
        emailAddress: String,
        loading: Boolean
    ): Maybe<ZalleRiaViewState> {
        return Maybe.just(
            ZalleRiaViewState(
                icon = IconResources.validatingIcon,
                title = localization.getMessage("email_invitation_title_validating"),
                mainText = localization.getMessage("email_invitation_main_text_validating")
                    .replace("\${EMAIL}", emailAddress),
                emailAddress = emailAddress,
                saveLayoutVisible = false,
                verifyLayoutVisible = true,
                verifyButtonText = localization.getMessage(
                    "email_invitation_verify_button_text_validating"
                ),
                loading = loading
            )
        )
    }

    override fun initialState(): ZalleRiaViewState = ZalleRiaViewState()

    // The seed for scan in createTransformer. It maps to no screen state until the first result
    // arrives.
    private fun idleState(): ViewState = ViewState.IdleState

    private fun buildEmailUpdatedMessage(email: String) =
        EmailEvent.EmailUpdatedEvent(
            localization.getMessage("email_validation_event_email_updated").replace("\${EMAIL}", email)
        )

    // Accounts are read only when GET_ACCOUNTS is granted. Otherwise the list is empty, and
    // firstAccountName returns an empty string.
    private fun getAccountNames(): List<String> =
        if (permissionsCheck.hasPermissions(android.Manifest.permission.GET_ACCOUNTS)) {
            accountManager.getAccountsByType("com.google").map { it.name }
        } else {
            listOf()
        }

    private fun firstAccountName(): String =
        getAccountNames().firstOrNull().orEmpty()

    // Email changes from the repository enter the same pipeline as user events, wrapped as
    // EmailsUpdated intents. This keeps them ordered with the user's actions.
    override fun bind(intents: Observable<ZalleRiaEvent>, views: (() -> Unit)?) {
        super.bind(
            intents.mergeWith(
                userEmailRepository.observeEmails().map { ZalleRiaEvent.EmailsUpdated(it) }
            ),
            views
        )
    }

    override fun reduce(
        result: EmailResult,
        currentViewState: ZalleRiaViewState
    ): ZalleRiaViewState {
        return initialState()
    }

    // Each intent produces exactly one action. A dismissal is turned into a request to send the
    // validation email.
    override fun intentToAction(
        intent: ZalleRiaEvent,
        currentViewState: ZalleRiaViewState
    ): Observable<EmailValidationAction> {
        return when (intent) {
            is ZalleRiaEvent.EmailsUpdated -> Observable.just(
                EmailValidationAction.EmailsUpdated(intent.emails)
            )
            is ZalleRiaEvent.Dismissed -> Observable.just(
                EmailValidationAction.SendValidationEmail
            )
            is ZalleRiaEvent.SaveEmail -> Observable.just(
                EmailValidationAction.SaveEmail(intent.email)
            )
        }
    }

    // Each action is delegated to a single action-processor call, whose result stream feeds the
    // transformer and toEvent.
    override fun execute(action: EmailValidationAction): Observable<EmailResult> {
        return when (action) {
            is EmailValidationAction.RefreshEmailsAction -> actionProcessor.refreshEmails()
            is EmailValidationAction.SaveEmail -> actionProcessor.validateEmail(action)
            is EmailValidationAction.EmailsUpdated -> actionProcessor.performAction(action)
            is EmailValidationAction.SendValidationEmail -> actionProcessor.sendEmailValidation()
        }
    }

    // A SAPIException keeps its server code. Any other throwable becomes UnknownErrorResult, which
    // reduce maps to ERROR_GENERIC and toEvent maps to the generic message.
    override fun errorState(throwable: Throwable): EmailResult =
        if (throwable is SAPIException) {
            EmailResult.EmailErrorResult.ErrorCodeResult(throwable.code)
        } else {
            EmailResult.EmailErrorResult.UnknownErrorResult
        }

    // scan emits its IdleState seed first, and flatMapMaybe drops the empty Maybe it produces.
    // Nothing is shown until a result has been folded in, and states with no pending email are
    // skipped.
    override fun createTransformer(): ObservableTransformer<EmailResult, ZalleRiaViewState> {
        return ObservableTransformer { action ->
            action.scan(idleState()) { state, result ->
                reduce(result, state)
            }.flatMapMaybe { state -> state.toViewState() }
        }
    }

    // Only errors, email updates and sent validations produce a message. Other results return null
    // and produce no event.
    override fun toEvent(result: EmailResult): EmailEvent? =
        when (result) {
            is EmailResult.EmailErrorResult.ErrorCodeResult -> buildEmailValidationMessage(
                result.errorCode
            )
            is EmailResult.EmailErrorResult.UnknownErrorResult -> buildGenericValidationMessage()
            is EmailResult.EmailUpdatedResult -> buildEmailUpdatedMessage(result.email.address)
            is EmailResult.EmailValidationSentResult -> buildEmailSentMessage(result.email.address)
            else -> null
        }

    // Example: with [a@x VALIDATING, b@x NOT_YET_VALIDATED], the first pending entry, a@x, is
    // chosen, so the validating screen is shown. An empty list gives the no-emails screen. An
    // IdleState emits nothing.
    private fun ViewState.toViewState(): Maybe<ZalleRiaViewState> =
        if (this is ViewState.RealState) {
            if (emails.isEmpty()) {
                noEmailsViewState(loading)
            } else {
                // The screen follows the first pending email in list order. If emails exist but
                // none is pending, nothing is emitted.
                emails.findPendingEmail()?.let { pendingEmail ->
                    when (pendingEmail.status) {
                        Email.Status.VALIDATING ->
                            validatingViewState(pendingEmail.address, loading)
                        Email.Status.NOT_YET_VALIDATED ->
                            notYetValidatedViewState(pendingEmail.address, loading)
                        else -> emptyResult()
                    }
                } ?: emptyResult()
            }
        } else {
            Maybe.empty()
        }

    // IdleState means no result has arrived yet. RealState holds the email list together with the
    // loading flag and the last error code.
    sealed class ViewState {
        object IdleState : ViewState()
        data class RealState(
            val emails: List<Email>,
            val loading: Boolean = false,
            val errorCode: String? = null
        ) : ViewState() {
            companion object {
                fun empty(): RealState = RealState(listOf())
            }

            /**
             * Resets loading as well as the error, so callers that need loading must set it after
             * this call.
             */
            fun clearError() =
                copy(
                    loading = false,
                    errorCode = null
                )

            /**
             * If an email with the same address exists, it is replaced in place and list order is
             * kept. Otherwise the new email is appended. Example: [a@x NOT_YET_VALIDATED] updated
             * with a@x VALIDATING gives [a@x VALIDATING], while updated with b@x it gives [b@x].
             */
            fun withUpdatedEmail(emailToUpdate: Email): RealState =
                emails.firstOrNull { it.address == emailToUpdate.address }?.let {
                    copy(emails = emails.map { email ->
                        if (email.address == emailToUpdate.address) {
                            emailToUpdate
                        } else {
                            email
                        }
                    }.toList())
                } ?: run {
                    // The new email replaces the one still awaiting validation
                    val previousPending = emails.toMutableList().findPendingEmail()
                    val newEmails = emails.toMutableList()
                    previousPending?.let {
                        // MutableList.remove drops only the first element equal to the pending
                        // email.
                        newEmails.remove(previousPending)
                    }
                    newEmails.add(emailToUpdate)
                    copy(emails = newEmails.toList())
                }
        }
    }

    companion object {
        /**
         * Serves both as the error code stored in state and as the localization key for the
         * generic message.
         */
        private const val ERROR_GENERIC = "generic"
    }
}

/**
 * Returns the first email in list order whose status is VALIDATING or NOT_YET_VALIDATED. Returns
 * null for an empty list or when no email is pending.
 */
private fun List<Email>.findPendingEmail(): Email? =
    this.filter {
        it.status == Email.Status.VALIDATING || it.status == Email.Status.NOT_YET_VALIDATED
    }.firstOrNull()
