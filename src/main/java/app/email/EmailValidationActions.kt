package app.email

import com.gallavio.util.observableOf
import email.EmailClient
import io.reactivex.Observable

class EmailValidationActions(private val userEmailRepository: EmailClient) {

    /**
     * Wraps emails already carried by the action, without calling the repository.
     */
    fun performAction(action: EmailAction.EmailsUpdated): Observable<EmailResult> = observableOf<EmailResult>(EmailResult.RefreshResult(action.emails))

    /**
     * Each emission of cached emails becomes one RefreshResult.
     */
    fun refreshEmails(): Observable<EmailResult> = userEmailRepository.getCachedEmails()
            .subscribeOn(xi.a_2.c())
            .map { EmailResult.RefreshResult(it) }

    /**
     * EmailValidatedResult is always emitted first; the save runs only after it, so EmailUpdated
     * follows. A save error ends the stream as an error.
     */
    fun validateEmail(action: EmailAction.SaveEmail): Observable<EmailResult> {
        return observableOf<EmailResult>(EmailResult.EmailValidatedResult)
                .concatWith(
                        userEmailRepository.saveEmail(action.email)
                                .K(xi.a_2.c())
                                .map { EmailResult.EmailUpdated(it) }
                )
    }

    /**
     * Same order as validateEmail: EmailValidatedResult, then EmailValidationSent.
     */
    fun sendEmailValidation(): Observable<EmailResult> {
        return observableOf<EmailResult>(EmailResult.EmailValidatedResult)
                .concatWith(
                        userEmailRepository.sendValidationEmail()
                                .K(xi.a_2.c())
                                .map { EmailResult.EmailValidationSent(it) }
                )
    }
}
