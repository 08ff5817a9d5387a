/*
 * Extension functions that flatten a Label into WorkManager Data under keys prefixed "label_" and
 * rebuild it from them. putLabel and getLabel must use the same key strings, or fields come back
 * as their defaults.
 */
package com.gallavio.android.work.label

import androidx.work.Data

import com.gallavio.client.source.Label
import com.gallavio.label.model.Cover

/**
 * Missing keys give -1 for numbers, false for the flag and null for strings. The stored
 * label.coverId comes back only as the new Cover's coverItemId.
 */
fun Data.getLabel(): Label {
    val id = getLong("label_id", -1L)
    val guid = getString("label_guid")
    val name = getString("label_name")
    val setId = getLong("label_setId", -1L)
    val origin = getString("label_origin")
    val coverItemId = getLong("label_coverId", -1L)
    val cover = Cover().apply {
        this.coverItemId = coverItemId
    }
    val labelType = getString("label_labelType")
    val itemsCount = getInt("label_itemsCount", -1)
    val isCollaborative = getBoolean("label_isCollaborative", false)
    return Label(id, guid, name, setId, origin, cover, labelType, itemsCount, isCollaborative)
}

fun Data.Builder.putLabel(label: Label): Data.Builder {
    return putLong("label_id", label.id)
        .putString("label_guid", label.guid)
        .putString("label_name", label.name)
        .putLong("label_setId", label.setId)
        .putString("label_origin", label.origin)
        .putLong("label_coverId", label.coverId)
        .putString("label_labelType", label.labelType)
        .putInt("label_itemsCount", label.itemsCount)
        .putBoolean("label_isCollaborative", label.isCollaborative)
}
