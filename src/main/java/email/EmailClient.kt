/*
 * Declares the email operations: adding an address, reading cached or live lists, confirming a
 * token and resending validation.
 */
package email

import com.gallavio.profile.model.Email
import io.reactivex.Observable
import io.reactivex.Single

interface EmailClient {
    fun saveEmail(newEmailAddress: String): Single<Email>
    fun getCachedEmails(): Observable<List<Email>>
    fun observeEmails(): Observable<List<Email>>
    fun confirmEmail(emailToken: String): Single<Email>
    fun sendValidationEmail(): Single<Email>
}
