/*
 * Wraps a JalriNix read from the feature key, which is null when the key is missing.
 */
package com.gallavio.jalrinix.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class RemoteJalriNix(@SerializedName("feature") val feature: JalriNix?): Serializable
