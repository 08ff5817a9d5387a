package com.gallavio.upload.model

import ag.c_2

import java.io.Serializable

/**
 * The guid property maps to the "id" key and is the only nullable field.
 */
data class UploadSaveMetadataRequest(
    @c_2("name")
    val name: String,
    @c_2("creationdate")
    val creationDate: String,
    @c_2("modificationdate")
    val modificationDate: String,
    @c_2("contenttype")
    val contentType: String,
    @c_2("size")
    val size: Long,
    @c_2("clientproperties")
    val clientProperties: List<ClientProperty>,
    @c_2("folderid")
    val folderId: Long,
    @c_2("favorite")
    val favorite: Boolean,
    @c_2("id")
    val guid: Long?,
) : Serializable
