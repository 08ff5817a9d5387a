/*
 * Implements the terms repository on top of a profile service that the service factory creates
 * once at construction. Checking acceptance fetches the user profile and reads its accepted-terms
 * flag. Accepting posts to the service and reports only completion. Each response goes through a
 * SAPI error check first, and any exception thrown there fails the returned Single or Completable.
 */
package profile

import com.gallavio.profile.model.UserProfileWrapper
import com.gallavio.profile.sapi.ProfileSapi
import com.gallavio.sapi.BaseApiWrapper
import app.http.ServiceFactory
import io.reactivex.Completable
import io.reactivex.Single
import app.network.throwIfSapiError
import app.network.throwIfSAPIError
import okhttp3.ResponseBody
import io.reactivex.functions.Function as RxFunction

class ProfileTermsRepository(
    restProvider: ServiceFactory
) : TermsRepository {

    private val profileSapi = restProvider.createService(ProfileSapi::class.java)

    override fun isTermsAccepted(): Single<Boolean> {
        return profileSapi
            .getUserProfile()
            .map(TermsFlagMapper)
    }

    override fun acceptTermsAndConditions(): Completable {
        return profileSapi
            .acceptTermsAndConditions()
            .map(TermsAcceptMapper)
            .ignoreElement()
    }

    private object TermsAcceptMapper : RxFunction<ResponseBody, ResponseBody> {
        override fun apply(response: ResponseBody): ResponseBody {
            // The body is returned unchanged unless the check throws.
            return response.throwIfSapiError()
        }
    }

    private object TermsFlagMapper : RxFunction<BaseApiWrapper<UserProfileWrapper>, Boolean> {
        override fun apply(userProfileBaseApiWrapper: BaseApiWrapper<UserProfileWrapper>): Boolean {
            return userProfileBaseApiWrapper
                .throwIfSAPIError()
                .data
                .run {
                    // The flag read here becomes the emitted Boolean.
                    user.generic.acceptedtermsandconditions
                }
        }
    }
}
