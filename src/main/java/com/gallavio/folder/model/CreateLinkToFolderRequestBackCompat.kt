package com.gallavio.folder.model

import ag.c_2

import java.io.Serializable

/**
 * Same keys as CreateLinkToFolderRequest, but notifyused defaults to false and subfolderaccess to
 * true rather than null.
 */
data class CreateLinkToFolderRequestBackCompat(@c_2("allowchanges") val allowchanges: Boolean? = null,
                                               @c_2("expires") val expires: Long? = null,
                                               @c_2("folderid") val folderid: Long,
                                               @c_2("maxusages") val maxusages: Int? = null,
                                               @c_2("name") val name: String? = null,
                                               @c_2("notifyused") val notifyused: Boolean? = false,
                                               @c_2("password") val password: String? = null,
                                               @c_2("subfolderaccess") val subfolderaccess: Boolean? = true
) : Serializable
