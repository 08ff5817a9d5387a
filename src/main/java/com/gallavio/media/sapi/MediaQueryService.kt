package com.gallavio.media.sapi

import com.gallavio.media.model.GetMediaWrapper
import com.gallavio.media.model.Item
import com.gallavio.media.model.ItemValidationStatus
import com.gallavio.sapi.SAPIException
import io.reactivex.b0_2

/**
 * getItemsForFolder and getValidationStatus block and declare SAPIException; the other methods
 * return b0_2 instead.
 */
interface MediaQueryService {

    @Throws(SAPIException::class)
    fun getItemsForFolder(folderId: Long?, limit: Long?, offset: Long?): GetMediaWrapper

    @Throws(SAPIException::class)
    fun getValidationStatus(ids: List<Long>): List<ItemValidationStatus>

    fun getTwins(size: Long, name: String, type: String): b0_2<List<Long>>

    fun getTwinsCompat(size: Long, name: String, type: String): b0_2<List<Long>>

    fun getAlveLin(): b0_2<List<Item>>

    fun isAlveLinAvailable(): b0_2<Boolean>

    fun importAlveLin(): b0_2<List<Item>>

    fun getItemsSharedViaLink(linkId: Long): b0_2<List<Item>>
}
