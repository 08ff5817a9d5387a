package com.gallavio.alvelin

import java.io.Serializable

/**
 * Sealed, so the when in generate stays exhaustive without an else branch.
 */
sealed class Provider : Serializable {
    /**
     * Represents a local device picture.
     *
     * @property id the id of the local picture.
     */
    data class Local(val id: Long) : Provider()
    /**
     * Represents a remote file from the users cloud storage
     *
     * @property guid guid of the remote file in the users  cloud.
     */
    data class Remote(val guid: Long) : Provider()
}
