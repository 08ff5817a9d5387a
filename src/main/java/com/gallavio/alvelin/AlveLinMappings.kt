/*
 * Maps a remote Item to an AlveLin stamped with the current time, and folds either Provider kind
 * into a MergedProvider that fills just one of its two fields.
 */
package com.gallavio.alvelin

import com.gallavio.media.model.Item
import org.joda.time.DateTime

fun Item.toAlveLin() = AlveLin(
        fileName = name,
        provider = Provider.Remote(guid).toMerged(),
        filterName = null,
        creationDate = System.currentTimeMillis(),
        dateTaken = DateTime(creationdate).toInstant().millis,
        origin = origin.name
)

fun Provider.toMerged() = when (this) {
    is Provider.Remote -> MergedProvider(null, guid)
    is Provider.Local -> MergedProvider(id, null)
}
