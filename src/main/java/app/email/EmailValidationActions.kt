/*
 * Turns email actions into streams of EmailResult, running client calls on the io scheduler and
 * mapping their values into results.
 */
package app.email

import com.gallavio.util.toObservable
import email.EmailClient
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

class EmailValidationActions(private val userEmailRepository: EmailClient) {

    /**
     * Makes no client call: the list already held by the action is wrapped straight into a
     * RefreshResult.
     */
    fun performAction(action: EmailValidationAction.EmailsUpdated): Observable<EmailResult> = toObservable<EmailResult>(EmailResult.RefreshResult(action.emails))

    fun refreshEmails(): Observable<EmailResult> = userEmailRepository.getCachedEmails()
            .subscribeOn(Schedulers.io())
            .map { EmailResult.RefreshResult(it) }

    /**
     * Emits EmailValidatedResult first. concatWith subscribes to the save call only after that
     * item completes, so EmailUpdatedResult always follows it.
     */
    fun validateEmail(action: EmailValidationAction.SaveEmail): Observable<EmailResult> {
        return toObservable<EmailResult>(EmailResult.EmailValidatedResult)
                .concatWith(
                        userEmailRepository.saveEmail(action.email)
                                .subscribeOn(Schedulers.io())
                                .map { EmailResult.EmailUpdatedResult(it) }
                )
    }

    /**
     * Same order as validateEmail: EmailValidatedResult first, then the validation-sent result.
     */
    fun sendEmailValidation(): Observable<EmailResult> {
        return toObservable<EmailResult>(EmailResult.EmailValidatedResult)
                .concatWith(
                        userEmailRepository.sendValidationEmail()
                                .subscribeOn(Schedulers.io())
                                .map { EmailResult.EmailValidationSentResult(it) }
                )
    }
}
