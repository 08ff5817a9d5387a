/*
 * Converts JSON to and from Serializable objects; results may be null.
 */
package com.gallavio.json

import java.io.Serializable

interface JsonParser {

    fun <T : Serializable> fromJson(json: String, clazz: Class<T>): T?

    fun <T : Serializable> toJson(serializable: T?): String?
}
