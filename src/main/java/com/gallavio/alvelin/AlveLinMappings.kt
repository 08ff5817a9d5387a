package com.gallavio.alvelin

import com.gallavio.media.model.Item
import org.joda.time.DateTime

fun Item.toAlveLin() = AlveLin(
        displayableName = name,
        mergedProvider = Provider.Remote(guid).toMerged(),
        effectName = null,
        timestampMillis = System.currentTimeMillis(),
        dateTaken = DateTime(creationdate).toInstant().millis,
        originName = origin.name
)

/**
 * Exactly one side of MergedProvider is set: the id for local, the guid for remote.
 */
fun Provider.toMerged() = when (this) {
    is Provider.Remote -> MergedProvider(null, guid)
    is Provider.Local -> MergedProvider(id, null)
}
