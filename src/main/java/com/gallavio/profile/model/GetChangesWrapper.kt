package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The data of a profile changes answer: the ids that were added, updated and deleted since the
 * requested time.
 */
data class GetChangesWrapper(

    @SerializedName("changes")
    val changes: SourceTypeChanges?

) : Serializable
