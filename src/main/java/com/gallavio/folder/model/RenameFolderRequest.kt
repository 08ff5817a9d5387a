/*
 * Gson body pairing one folder id with its new name, under "id" and "name".
 */
package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class RenameFolderRequest(
    @field:SerializedName("id") val id: Long,
    @field:SerializedName("name") val name: String
) : Serializable
