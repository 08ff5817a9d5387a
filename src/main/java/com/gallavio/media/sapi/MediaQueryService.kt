/*
 * Declares the media queries offered to callers, returning model types such as GetMediaWrapper or
 * lists of ids and items rather than the BaseApiWrapper envelopes of the HTTP layer.
 */
package com.gallavio.media.sapi

import com.gallavio.media.model.GetMediaWrapper
import com.gallavio.media.model.Item
import com.gallavio.media.model.ItemValidationStatus
import com.gallavio.sapi.SAPIException
import io.reactivex.Single

/**
 * getItemsForFolder and getValidationStatus block and declare SAPIException; the other methods
 * return Single instead.
 */
interface MediaQueryService {

    @Throws(SAPIException::class)
    fun getItemsForFolder(folderId: Long?, limit: Long?, offset: Long?): GetMediaWrapper

    @Throws(SAPIException::class)
    fun getValidationStatus(ids: List<Long>): List<ItemValidationStatus>

    /**
     * getTwins and getTwinsCompat take the same size, name and type and both yield a list of ids.
     */
    fun getTwins(size: Long, name: String, type: String): Single<List<Long>>

    fun getTwinsCompat(size: Long, name: String, type: String): Single<List<Long>>

    fun getAlveLin(): Single<List<Item>>

    fun isAlveLinAvailable(): Single<Boolean>

    fun importAlveLin(): Single<List<Item>>

    /**
     * Takes the id of a shared link and yields the items under it.
     */
    fun getItemsSharedViaLink(linkId: Long): Single<List<Item>>
}
