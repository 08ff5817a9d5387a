package email

import com.gallavio.profile.model.Email
import io.reactivex.Observable
import io.reactivex.b0_2

interface EmailClient {
    fun saveEmail(newEmailAddress: String): b0_2<Email>
    /**
     * Emits the stored list first, then at most one refreshed list.
     */
    fun getCachedEmails(): Observable<List<Email>>
    fun observeEmails(): Observable<List<Email>>
    fun confirmEmail(emailToken: String): b0_2<Email>
    fun sendValidationEmail(): b0_2<Email>
}
