/*
 * Holds the same folder-link settings and JSON keys as CreateLinkToFolderRequest and differs only
 * in two defaults.
 */
package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * notifyused defaults to false and subfolderaccess to true, so unless a caller passes null these
 * two are always sent. The other optional fields stay null and Gson's default settings leave them
 * out.
 */
data class CreateLinkToFolderRequestBackCompat(@field:SerializedName("allowchanges") val allowchanges: Boolean? = null,
                                               @field:SerializedName("expires") val expires: Long? = null,
                                               @field:SerializedName("folderid") val folderid: Long,
                                               @field:SerializedName("maxusages") val maxusages: Int? = null,
                                               @field:SerializedName("name") val name: String? = null,
                                               @field:SerializedName("notifyused") val notifyused: Boolean? = false,
                                               @field:SerializedName("password") val password: String? = null,
                                               @field:SerializedName("subfolderaccess") val subfolderaccess: Boolean? = true
) : Serializable
