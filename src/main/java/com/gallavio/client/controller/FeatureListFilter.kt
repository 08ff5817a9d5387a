/*
 * Makes this top-level function reachable from Java as a static member of a class named
 * FeatureListFilter.
 */
@file:JvmName("FeatureListFilter")

package com.gallavio.client.controller

import com.gallavio.dal.userfeature.UserFeature
import com.gallavio.features.model.Feature

/** Will filter out [UserFeature.PDFVIEWER], if [UserFeature.VIEWANDEDIT] is present. */
fun filterFeatures(features: List<Feature>) : List<Feature> {
    val filterViewAndEdit = features.find { it.name == UserFeature.VIEWANDEDIT.featureName } != null

    return when {
        filterViewAndEdit -> {
            val pdfViewer = UserFeature.PDFVIEWER.featureName
            // Keeps order and drops every entry named PDFVIEWER, including duplicates.
            features.filter { it.name != pdfViewer }
        }

        else -> features
    }
}
