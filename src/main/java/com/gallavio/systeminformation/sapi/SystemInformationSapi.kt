/*
 * Retrofit endpoint that fetches system information as a single SystemInformation response.
 */
package com.gallavio.systeminformation.sapi

import com.gallavio.systeminformation.model.SystemInformation

import io.reactivex.Single

import retrofit2.http.GET

interface SystemInformationSapi {

    @GET("/sapi/system/information?action=get")
    fun getSystemInformation(): Single<SystemInformation>

}
