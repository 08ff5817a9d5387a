/*
 * Turns a random label into a search word, or returns null when no label is found.
 */
package com.gallavio.search

internal class LabelSearchWordSupplier(private val labelProvider: BaseSearchLabelProvider) : SearchWordSupplier {

    override fun get(): String? {
        val searchLabel = labelProvider.findRandomLabel()
        return if (searchLabel != null) {
            // Geolocalized names keep only the part before the first comma; for example, "Rome,
            // Italy" gives "Rome".
            if (searchLabel.origin == "geolocalized") {
                searchLabel.name.split(",").first()
            } else {
                searchLabel.name
            }
        } else {
            null
        }
    }
}
