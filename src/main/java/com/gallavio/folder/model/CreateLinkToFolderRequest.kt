/*
 * Carries the settings for creating a shareable link to a folder, which Gson serializes under
 * lowercase keys.
 */
package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Only folderid is required. Every other field defaults to null, and Gson's default settings leave
 * null fields out of the JSON, so an option that is not set is not sent.
 */
data class CreateLinkToFolderRequest(@field:SerializedName("allowchanges") val allowchanges: Boolean? = null,
                                     @field:SerializedName("expires") val expires: Long? = null,
                                     @field:SerializedName("folderid") val folderid: Long,
                                     @field:SerializedName("maxusages") val maxusages: Int? = null,
                                     @field:SerializedName("name") val name: String? = null,
                                     @field:SerializedName("notifyused") val notifyused: Boolean? = null,
                                     @field:SerializedName("password") val password: String? = null,
                                     @field:SerializedName("subfolderaccess") val subfolderaccess: Boolean? = null
) : Serializable
