package com.gallavio.util

import java.security.MessageDigest

/**
 * Returns the hex encoded MD5 digest of this string.
 */
fun String.md5(): String {
    // toByteArray() encodes as UTF-8, and each of the 16 digest bytes becomes two lowercase hex
    // digits, giving 32 characters.
    return MessageDigest.getInstance("MD5")
        .digest(toByteArray())
        .joinToString("") { String.format("%02x", it) }
}

/**
 * Calculates the number of bytes in a specified number of megabytes.
 *
 * @return the [Long] equivalent of [this] megabytes in bytes.
 */
private fun Long.megabytesToBytes() = this * 1024 * 1024

/**
 * Calculates the number of bytes in a specified [Long] number of megabytes.
 *
 * @return The number of bytes in that many megabytes.
 */
fun Long.toByteCount() = this.megabytesToBytes()
