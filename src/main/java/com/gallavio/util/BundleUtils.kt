/*
 * Turns each Bundle key's value into its toString text, with null values as "null".
 */
package com.gallavio.util

import android.os.Bundle

/**
 * convert bundle to Stringmap
 */
fun Bundle.toStringMap(): Map<String, String> {
    return keySet().associateBy({ key ->
        key
    }, { key ->
        get(key).toString()
    })
}
