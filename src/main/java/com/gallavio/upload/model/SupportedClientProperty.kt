/*
 * Each constant carries a lowercase property name string.
 */
package com.gallavio.upload.model

enum class SupportedClientProperty(val propertyName: String) {
    CURATION_INFO("curationinfo"),
    IS_MOVIE("ismovie")
}
