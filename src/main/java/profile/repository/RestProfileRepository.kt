/*
 * Implements the profile reads over a ProfileSapi service created once from a ServiceFactory.
 * Every method runs the same two-step chain on the BaseApiWrapper response: a check object that
 * calls throwIfSAPIError, then an extractor that picks the wanted part of the data. An exception
 * from the check becomes the Single's error and skips the extractor.
 */
package profile.repository

import com.gallavio.profile.model.Field
import com.gallavio.profile.model.PropertiesRequestWrapper
import com.gallavio.profile.model.PropertiesWrapper
import com.gallavio.profile.model.ProfileFieldsWrapper
import com.gallavio.profile.model.UserProfile
import com.gallavio.profile.model.UserProfileWrapper
import com.gallavio.profile.sapi.ProfileSapi
import com.gallavio.sapi.BaseApiWrapper

import app.http.ServiceFactory
import app.network.throwIfSAPIError

import io.reactivex.Single
import io.reactivex.functions.Function

class RestProfileRepository : ProfileRepository {
    private val profileSapi: ProfileSapi

    /**
     * Created once per instance and reused by all three requests.
     */
    constructor(restProvider: ServiceFactory) {
        this.profileSapi = restProvider.createService(ProfileSapi::class.java)
    }

    override fun getProperties(properties: List<String>): Single<PropertiesWrapper> {
        // The property names go inside PropertiesRequestWrapper and BaseApiWrapper unchanged; an
        // empty list is passed on as is.
        return profileSapi.getProperties(BaseApiWrapper(PropertiesRequestWrapper(properties)))
            .map(PropertiesCheck)
            .map(PropertiesExtractor)
    }

    override fun getUserProfile(): Single<UserProfile> {
        // Emits only data.user, dropping the wrapper once the check has passed.
        return profileSapi.getUserProfile().map(UserProfileCheck).map(UserProfileExtractor)
    }

    override fun listProfileFields(): Single<List<Field>> {
        return profileSapi.listProfileFields().map(ProfileFieldsCheck).map(ProfileFieldsExtractor)
    }

    private object UserProfileCheck : Function<BaseApiWrapper<UserProfileWrapper>, BaseApiWrapper<UserProfileWrapper>> {
        override fun apply(it: BaseApiWrapper<UserProfileWrapper>): BaseApiWrapper<UserProfileWrapper> {
            return it.throwIfSAPIError()
        }
    }

    private object UserProfileExtractor : Function<BaseApiWrapper<UserProfileWrapper>, UserProfile> {
        override fun apply(it: BaseApiWrapper<UserProfileWrapper>): UserProfile {
            return it.data.user
        }
    }

    private object PropertiesCheck : Function<BaseApiWrapper<PropertiesWrapper>, BaseApiWrapper<PropertiesWrapper>> {
        override fun apply(it: BaseApiWrapper<PropertiesWrapper>): BaseApiWrapper<PropertiesWrapper> {
            return it.throwIfSAPIError()
        }
    }

    /**
     * Unlike the other extractors, this one returns the whole data object rather than a field
     * inside it, so callers receive the PropertiesWrapper itself.
     */
    private object PropertiesExtractor : Function<BaseApiWrapper<PropertiesWrapper>, PropertiesWrapper> {
        override fun apply(it: BaseApiWrapper<PropertiesWrapper>): PropertiesWrapper {
            return it.data
        }
    }

    private object ProfileFieldsCheck : Function<BaseApiWrapper<ProfileFieldsWrapper>, BaseApiWrapper<ProfileFieldsWrapper>> {
        override fun apply(it: BaseApiWrapper<ProfileFieldsWrapper>): BaseApiWrapper<ProfileFieldsWrapper> {
            return it.throwIfSAPIError()
        }
    }

    /**
     * Picks data.profile.fields, two levels below the wrapper's data.
     */
    private object ProfileFieldsExtractor : Function<BaseApiWrapper<ProfileFieldsWrapper>, List<Field>> {
        override fun apply(it: BaseApiWrapper<ProfileFieldsWrapper>): List<Field> {
            return it.data.profile.fields
        }
    }
}
