package com.gallavio.folder.model

import ag.c_2

import java.io.Serializable

/**
 * JSON keys differ from property names: itemIds is sent as "items", folderId as "folderid".
 */
data class AddToFolderRequest(@c_2("items") val itemIds: List<Long>,
                              @c_2("folderid") val folderId:Long ) : Serializable
