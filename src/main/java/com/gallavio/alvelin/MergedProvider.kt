package com.gallavio.alvelin

import java.io.Serializable

/**
 * Simple class which represents different providers in a single type.
 */
data class MergedProvider(val id: Long?, val guid: Long?) : Serializable {
    /**
     * A local id wins when both are set. Throws if both id and guid are null.
     */
    fun toProvider() : Provider {
        return id?.let {
            Provider.Local(it)
        } ?: Provider.Remote(guid!!)
    }
}
