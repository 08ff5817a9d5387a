/*
 * Carries a list of media file names as a Serializable value, with an empty default.
 */
package com.gallavio.whatsapp.restore

import java.io.Serializable

data class WhatsAppMediaRestoreInfo(
    val fileNames: List<String>
) : Serializable {
    companion object {
        fun empty() = WhatsAppMediaRestoreInfo(emptyList())
    }
}
