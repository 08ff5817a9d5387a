/*
 * Declares the profile endpoints of the server API as a Retrofit interface; each call returns an
 * RxJava Single that runs the request when subscribed. All calls except the terms call expect a
 * body wrapped in BaseApiWrapper. The action parameter is fixed inside each path. Paths with a
 * leading slash resolve from the host root, and those without one resolve from the base URL's
 * path.
 */
package com.gallavio.profile.sapi

import com.gallavio.profile.model.EmailRequestWrapper
import com.gallavio.profile.model.EmailWrapper
import com.gallavio.profile.model.GetChangesWrapper
import com.gallavio.profile.model.ProfileFieldsWrapper
import com.gallavio.profile.model.PropertiesRequestWrapper
import com.gallavio.profile.model.PropertiesWrapper
import com.gallavio.profile.model.UserProfileWrapper
import com.gallavio.sapi.BaseApiWrapper
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ProfileSapi {

    @GET("/sapi/profile?action=get")
    fun getUserProfile(): Single<BaseApiWrapper<UserProfileWrapper>>

    @POST("/sapi/profile/properties?action=get")
    fun getProperties(@Body request: BaseApiWrapper<PropertiesRequestWrapper>): Single<BaseApiWrapper<PropertiesWrapper>>

    @GET("/sapi/profile/fields?action=list")
    fun listProfileFields(): Single<BaseApiWrapper<ProfileFieldsWrapper>>

    @POST("/sapi/profile/email?action=save")
    fun saveEmail(@Body request: BaseApiWrapper<EmailRequestWrapper>): Single<BaseApiWrapper<EmailWrapper>>

    @POST("/sapi/profile/email?action=confirm")
    fun confirmEmail(@Query("token") token: String): Single<BaseApiWrapper<EmailWrapper>>

    @POST("/sapi/profile/email?action=validate")
    fun sendValidationEmail(): Single<BaseApiWrapper<EmailWrapper>>

    /**
     * Returns the raw body without parsing, so the caller must read and close it.
     */
    @POST("sapi/profile/terms?action=accept")
    fun acceptTermsAndConditions(): Single<ResponseBody>

    @GET("sapi/profile/changes?action=get")
    fun getChanges(@Query("from") from: Long,
                   @Query("type") extensionType: String,
                   @Query("origin") extensionOrigin: String):
            Single<BaseApiWrapper<GetChangesWrapper>>

}
