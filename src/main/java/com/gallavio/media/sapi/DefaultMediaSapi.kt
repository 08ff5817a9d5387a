/*
 * Adapts the MediaSapi service to MediaQueryService. Each Single method passes the response
 * wrapper through a checker that calls throwIfError and then through an extractor that reads the
 * payload from data. getValidationStatus and getItemsForFolder run their calls synchronously and
 * turn failures into SAPIException. Only getAlveLin, isAlveLinAvailable and importAlveLin add
 * subscribeOn(Schedulers.io()); the other chains leave scheduling to the subscriber.
 */
package com.gallavio.media.sapi

import app.http.ServiceFactory
import network.throwIfError
import com.gallavio.media.model.GetItemsSharedViaLinkSetWrapper
import com.gallavio.media.model.GetMediaWrapper
import com.gallavio.media.model.GetTwinsWrapper
import com.gallavio.media.model.Item
import com.gallavio.media.model.ItemValidationStatus
import com.gallavio.media.model.ItemValidationStatusWrapper
import com.gallavio.media.model.MetadataRequest
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.SAPIException
import io.reactivex.Single
import io.reactivex.functions.Function as RxFunction
import io.reactivex.schedulers.Schedulers
import java.io.IOException

class DefaultMediaSapi(authenticatedRestProvider: ServiceFactory) : MediaQueryService {

    /**
     * Created once per instance from the provider and shared by every call below.
     */
    private val mediaSapi = authenticatedRestProvider.createService(MediaSapi::class.java)

    override fun getAlveLin(): Single<List<Item>> {
        // The checker must come before the extractor so that an API error surfaces as an exception
        // before data is read.
        return mediaSapi.getAlveLin()
            .map(MediaResponseChecker)
            .map(MediaListExtractor)
            .subscribeOn(Schedulers.io())
    }

    @Throws(SAPIException::class)
    override fun getTwins(id: Long, name: String, type: String): Single<List<Long>> {
        // No subscribeOn is applied here, unlike getAlveLin.
        return mediaSapi.getTwins(id, name, type)
            .map(TwinsResponseChecker)
            .map(TwinIdsExtractor)
    }

    @Throws(SAPIException::class)
    override fun getTwinsCompat(id: Long, name: String, type: String): Single<List<Long>> {
        return mediaSapi.getTwinsCompat(id, name, type)
            .map(TwinsCompatResponseChecker)
            .map(TwinsCompatIdsExtractor)
    }

    // Requests a single item (name only) and reports whether any media came back
    @Throws(SAPIException::class)
    override fun isAlveLinAvailable(): Single<Boolean> {
        return mediaSapi.getItems(
                1L,
                body = BaseApiWrapper(MediaSapi.FieldRequest(listOf("name")))
            )
            .map(MediaItemsResponseChecker)
            .map(HasMediaMapper)
            .subscribeOn(Schedulers.io())
    }

    override fun importAlveLin(): Single<List<Item>> {
        return mediaSapi.importAlveLin()
            .map(ImportPicResponseChecker)
            .map(ImportedMediaExtractor)
            .subscribeOn(Schedulers.io())
    }

    @Throws(SAPIException::class)
    override fun getValidationStatus(ids: List<Long>): List<ItemValidationStatus> {
        // Blocking: execute() runs the request on the calling thread. Only IOException is caught,
        // so the SAPIExceptions thrown inside propagate unchanged.
        try {
            val requestBody = BaseApiWrapper(
                ItemValidationStatusWrapper(
                    toValidationStatuses(ids)
                ),
                null
            )
            val response = mediaSapi.getValidationStatus(requestBody).execute()
            if (response.isSuccessful) {
                // A successful HTTP response can still carry an API-level error in the wrapper, so
                // error is checked before data is returned.
                val baseWrapper = response.body()!!

                if (baseWrapper.error == null) {
                    return baseWrapper.data.itemsStatus
                } else throw SAPIException(baseWrapper.error.code, baseWrapper.error.message)
            } else {
                // For a non-success HTTP status, the status code as a string becomes the error
                // code and the error body text becomes the message.
                throw SAPIException(response.code().toString(), response.errorBody()!!.string())
            }
        } catch (e: IOException) {
            // Network and IO failures keep the original exception as the cause.
            throw SAPIException(e.message, e)
        }
    }

    @Throws(SAPIException::class)
    override fun getItemsForFolder(folderId: Long?, offset: Long?, limit: Long?): GetMediaWrapper {
        // This catches any Exception, including the SAPIException thrown below for a non-success
        // response. That exception is rewrapped with the message "Data was empty".
        return try {
            // Asks for only these five metadata fields; the first MetadataRequest argument and the
            // wrapper's second argument are null.
            val requestWrapper = BaseApiWrapper(
                MetadataRequest(
                    null,
                    listOf("name", "size", "etag", "folderid", "modificationdate")
                ),
                null
            )

            // folderId, offset and limit are passed through as given, including null.
            val response = mediaSapi.getItemsForFolder(requestWrapper, folderId, offset, limit).execute()
            if(response.isSuccessful) {
                response.body()!!.data
            } else throw SAPIException("Data was empty", RuntimeException())
        } catch (e: Exception) {
            throw SAPIException(e.message, e)
        }
    }

    @Throws(SAPIException::class)
    override fun getItemsSharedViaLink(totalItems: Long): Single<List<Item>> {
        // No response check happens before this call; both mapping steps run on the emitted
        // wrapper.
        return mediaSapi.getItemsSharedViaLink(totalItems)
            .map(SharedViaLinkResponseChecker)
            .map(SharedViaLinkItemsExtractor)
    }

    /**
     * Builds one ItemValidationStatus per id in input order. An empty ids list gives an empty
     * request list.
     */
    private fun toValidationStatuses(ids: List<Long>): List<ItemValidationStatus> {
        return mutableListOf<ItemValidationStatus>().apply {
            ids.forEach {
                this.add(ItemValidationStatus(it))
            }
        }
    }

    /**
     * Each checker returns the wrapper unchanged when throwIfError does not throw, so it can sit
     * in a map step ahead of an extractor.
     */
    private object MediaResponseChecker : RxFunction<BaseApiWrapper<GetMediaWrapper>, BaseApiWrapper<GetMediaWrapper>> {
        override fun apply(it: BaseApiWrapper<GetMediaWrapper>): BaseApiWrapper<GetMediaWrapper> = it.throwIfError()
    }

    private object MediaListExtractor : RxFunction<BaseApiWrapper<GetMediaWrapper>, List<Item>> {
        override fun apply(it: BaseApiWrapper<GetMediaWrapper>): List<Item> = it.data.media
    }

    private object TwinsResponseChecker : RxFunction<BaseApiWrapper<GetTwinsWrapper>, BaseApiWrapper<GetTwinsWrapper>> {
        override fun apply(it: BaseApiWrapper<GetTwinsWrapper>): BaseApiWrapper<GetTwinsWrapper> = it.throwIfError()
    }

    private object TwinIdsExtractor : RxFunction<BaseApiWrapper<GetTwinsWrapper>, List<Long>> {
        /**
         * A null ids field becomes an empty list, so subscribers never receive null.
         */
        override fun apply(it: BaseApiWrapper<GetTwinsWrapper>): List<Long> = it.data.ids ?: emptyList()
    }

    private object TwinsCompatResponseChecker : RxFunction<BaseApiWrapper<GetTwinsWrapper>, BaseApiWrapper<GetTwinsWrapper>> {
        override fun apply(it: BaseApiWrapper<GetTwinsWrapper>): BaseApiWrapper<GetTwinsWrapper> = it.throwIfError()
    }

    private object TwinsCompatIdsExtractor : RxFunction<BaseApiWrapper<GetTwinsWrapper>, List<Long>> {
        /**
         * Same mapping as TwinIdsExtractor, kept as a separate object for the compat endpoint.
         */
        override fun apply(it: BaseApiWrapper<GetTwinsWrapper>): List<Long> = it.data.ids ?: emptyList()
    }

    private object MediaItemsResponseChecker : RxFunction<BaseApiWrapper<GetMediaWrapper>, BaseApiWrapper<GetMediaWrapper>> {
        override fun apply(it: BaseApiWrapper<GetMediaWrapper>): BaseApiWrapper<GetMediaWrapper> = it.throwIfError()
    }

    private object HasMediaMapper : RxFunction<BaseApiWrapper<GetMediaWrapper>, Boolean> {
        override fun apply(it: BaseApiWrapper<GetMediaWrapper>): Boolean {
            // True when at least one item came back. With the single-item request in
            // isAlveLinAvailable, size is 0 or 1.
            return it.data.media.size > 0
        }
    }

    private object ImportPicResponseChecker : RxFunction<BaseApiWrapper<GetMediaWrapper>, BaseApiWrapper<GetMediaWrapper>> {
        override fun apply(it: BaseApiWrapper<GetMediaWrapper>): BaseApiWrapper<GetMediaWrapper> = it.throwIfError()
    }

    private object ImportedMediaExtractor : RxFunction<BaseApiWrapper<GetMediaWrapper>, List<Item>> {
        override fun apply(it: BaseApiWrapper<GetMediaWrapper>): List<Item> = it.data.media
    }

    private object SharedViaLinkItemsExtractor : RxFunction<BaseApiWrapper<GetItemsSharedViaLinkSetWrapper>, List<Item>> {
        override fun apply(it: BaseApiWrapper<GetItemsSharedViaLinkSetWrapper>): List<Item> {
            // Only the first set's items are returned. For example, with two sets the second set's
            // items are dropped, and with no sets the result is an empty list.
            return if(it.data.sets.isNotEmpty()) it.data.sets.first().items else emptyList()
        }
    }

    private object SharedViaLinkResponseChecker : RxFunction<BaseApiWrapper<GetItemsSharedViaLinkSetWrapper>, BaseApiWrapper<GetItemsSharedViaLinkSetWrapper>> {
        override fun apply(it: BaseApiWrapper<GetItemsSharedViaLinkSetWrapper>): BaseApiWrapper<GetItemsSharedViaLinkSetWrapper> {
            // The result is returned only when throwIfError does not throw.
            return it.throwIfError()
        }
    }
}
