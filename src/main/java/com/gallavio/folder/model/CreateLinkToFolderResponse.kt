/*
 * Gson-mapped reply to creating a folder link, carrying the link id, the success value as a string
 * and the link url.
 */
package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class CreateLinkToFolderResponse(@field:SerializedName("id") val id: Int,
                                      @field:SerializedName("success") val success: String,
                                      @field:SerializedName("url") val url: String
): Serializable
