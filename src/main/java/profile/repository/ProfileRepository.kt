/*
 * Declares profile reads as RxJava Singles: the whole user profile, a requested subset of
 * properties, and the list of profile fields.
 */
package profile.repository

import com.gallavio.profile.model.Field
import com.gallavio.profile.model.PropertiesWrapper
import com.gallavio.profile.model.UserProfile

import io.reactivex.Single

interface ProfileRepository {

    fun getUserProfile(): Single<UserProfile>

    fun getProperties(properties: List<String>): Single<PropertiesWrapper>

    fun listProfileFields(): Single<List<Field>>
}
