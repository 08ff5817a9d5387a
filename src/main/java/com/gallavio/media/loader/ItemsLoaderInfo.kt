/*
 * Bundles a loader kind with string key-value arguments as one serializable value.
 */
package com.gallavio.media.loader

import java.io.Serializable
import java.util.HashMap

data class ItemsLoaderInfo(
        val loaderType: LoaderType,
        val arguments: HashMap<String, String>) : Serializable {

    enum class LoaderType {
        LoadItemsFromLink
    }
}
