/*
 * Request body that Gson writes as an ids array of links to delete.
 */
package com.gallavio.dorlevan.sapi

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class DeleteMediaLinksRequest(
    @field:SerializedName("ids") val linkIds: List<Long>
) : Serializable
