/*
 * Implements the e-mail operations over a ProfileSapi service obtained once from a ServiceFactory.
 * Each call sends its request, then maps the BaseApiWrapper response through a check object that
 * calls throwIfSAPIError, and then through an extractor that pulls the e-mail out of the data. Any
 * exception the check throws becomes the stream's error, so the extractor runs only on responses
 * that pass. The e-mail list is read from the full user profile.
 */
package profile.repository

import com.gallavio.profile.model.Email
import com.gallavio.profile.model.EmailRequest
import com.gallavio.profile.model.EmailRequestWrapper
import com.gallavio.profile.model.EmailWrapper
import com.gallavio.profile.model.UserProfileWrapper
import com.gallavio.profile.sapi.ProfileSapi
import com.gallavio.sapi.BaseApiWrapper

import app.http.ServiceFactory
import app.network.throwIfSAPIError

import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.functions.Function

class RestEmailRepository : EmailRepository {
    private val profileSapi: ProfileSapi

    /**
     * The service is created once here and shared by every request this instance makes.
     */
    constructor(restProvider: ServiceFactory) {
        this.profileSapi = restProvider.createService(ProfileSapi::class.java)
    }

    /**
     * The address is nested as EmailRequest inside EmailRequestWrapper inside BaseApiWrapper to
     * form the argument to the service.
     */
    override fun saveEmail(address: String): Single<Email> {
        return profileSapi.saveEmail(BaseApiWrapper(EmailRequestWrapper(EmailRequest(address))))
            .map(SaveEmailCheck)
            .map(SaveEmailExtractor)
    }

    override fun confirmEmail(token: String): Single<Email> {
        // The token is passed to the service unchanged; the check and extractor steps mirror
        // saveEmail.
        return profileSapi.confirmEmail(token).map(ConfirmEmailCheck).map(ConfirmEmailExtractor)
    }

    override fun sendValidationEmail(): Single<Email> {
        return profileSapi.sendValidationEmail().map(ValidationEmailCheck).map(ValidationEmailExtractor)
    }

    // Completes empty when the user profile has no e-mail list
    private fun extractUserEmails(it: BaseApiWrapper<UserProfileWrapper>): Maybe<List<Email>> {
        // The list is read from data.user.generic; a null list gives an empty Maybe, while an
        // empty list still succeeds, e.g. zero e-mails yields Maybe.just of an empty list.
        val userEmails = it.data.user.generic.emails
        var emails: Maybe<List<Email>>?
        if (userEmails == null) {
            emails = null
        } else {
            emails = Maybe.just(userEmails)
        }
        if (emails != null) {
            return emails
        }
        return Maybe.empty<List<Email>>()
    }

    /**
     * Stateless singleton shared by all calls; an exception thrown here fails the stream before
     * extractUserEmails runs.
     */
    private object UserProfileCheck : Function<BaseApiWrapper<UserProfileWrapper>, BaseApiWrapper<UserProfileWrapper>> {
        override fun apply(it: BaseApiWrapper<UserProfileWrapper>): BaseApiWrapper<UserProfileWrapper> {
            return it.throwIfSAPIError()
        }
    }

    private object SaveEmailCheck : Function<BaseApiWrapper<EmailWrapper>, BaseApiWrapper<EmailWrapper>> {
        override fun apply(it: BaseApiWrapper<EmailWrapper>): BaseApiWrapper<EmailWrapper> {
            return it.throwIfSAPIError()
        }
    }

    private object SaveEmailExtractor : Function<BaseApiWrapper<EmailWrapper>, Email> {
        override fun apply(it: BaseApiWrapper<EmailWrapper>): Email {
            return it.data.email
        }
    }

    /**
     * flatMapMaybe turns the Single into a Maybe that errors on a failed check, succeeds with the
     * list, or completes without a value.
     */
    override fun getEmails2(): Maybe<List<Email>> {
        return profileSapi.getUserProfile().map(UserProfileCheck).flatMapMaybe { extractUserEmails(it) }
    }

    private object ConfirmEmailCheck : Function<BaseApiWrapper<EmailWrapper>, BaseApiWrapper<EmailWrapper>> {
        override fun apply(it: BaseApiWrapper<EmailWrapper>): BaseApiWrapper<EmailWrapper> {
            return it.throwIfSAPIError()
        }
    }

    private object ConfirmEmailExtractor : Function<BaseApiWrapper<EmailWrapper>, Email> {
        override fun apply(it: BaseApiWrapper<EmailWrapper>): Email {
            return it.data.email
        }
    }

    private object ValidationEmailCheck : Function<BaseApiWrapper<EmailWrapper>, BaseApiWrapper<EmailWrapper>> {
        override fun apply(it: BaseApiWrapper<EmailWrapper>): BaseApiWrapper<EmailWrapper> {
            return it.throwIfSAPIError()
        }
    }

    private object ValidationEmailExtractor : Function<BaseApiWrapper<EmailWrapper>, Email> {
        override fun apply(it: BaseApiWrapper<EmailWrapper>): Email {
            return it.data.email
        }
    }
}
