package com.gallavio.util

import java.security.MessageDigest

/**
 * Returns the hex encoded SHA-256 digest of this string.
 */
fun String.sha256(): String {
    val inputBytes = this.toByteArray(Charsets.UTF_8)
    val digestBytes = MessageDigest.getInstance("SHA-256").digest(inputBytes)
    var hex = ""
    // Each byte is padded to two lowercase hex digits, giving 64 characters.
    digestBytes.indices.forEach { i ->
        hex += String.format("%02x", digestBytes[i])
    }
    return hex
}
