/*
 * Declares the e-mail operations as RxJava streams: a Maybe for the list, and Singles for saving,
 * confirming and sending validation.
 */
package profile.repository

import com.gallavio.profile.model.Email

import io.reactivex.Maybe
import io.reactivex.Single

interface EmailRepository {

    fun getEmails2(): Maybe<List<Email>>

    fun saveEmail(address: String): Single<Email>

    fun confirmEmail(token: String): Single<Email>

    fun sendValidationEmail(): Single<Email>
}
