/*
 * Serializable request body whose Gson names put the item id list under items and the target
 * folder id under folderid.
 */
package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class AddToFolderRequest(@field:SerializedName("items") val itemIds: List<Long>,
                              @field:SerializedName("folderid") val folderId:Long ) : Serializable
