package com.gallavio.upload.sapi

import app.http.ServiceFactory
import app.network.ProgressRequestBody
import app.network.ResettableFileInputStream
import app.network.StreamRequestBodyFactory
import app.network.UtcDateFormat
import com.gallavio.media.model.File
import com.gallavio.media.model.Item
import com.gallavio.media.model.Picture
import com.gallavio.media.model.Track
import com.gallavio.media.model.Video
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.SAPIException
import com.gallavio.sapi.exceptions.HttpErrorException
import com.gallavio.upload.model.CancelableUpload
import com.gallavio.upload.model.ClientProperty
import com.gallavio.upload.model.ICancelableUpload
import com.gallavio.upload.model.RemoteBinaryLengthError
import com.gallavio.upload.model.UploadCanceledException
import com.gallavio.upload.model.UploadResponse
import com.gallavio.upload.model.UploadResult
import com.gallavio.upload.model.UploadSaveMetadataRequest
import com.gallavio.upload.model.UploadSaveMetadataResponse
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.Single
import io.reactivex.SingleSource
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.HttpException
import retrofit2.Response
import io.reactivex.functions.Function as RxFunction
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.Callable

/**
 * Implements the upload protocol
 */
internal class UploadClient(
  private val authenticatedRestProvider: ServiceFactory,
  private val uploadUrlRepository: UploadUrlProvider
) : MediaUploader {

  companion object {
    /**
     * Create an empty [Item] of the type matching [mediaType] with the indicated parameters.
     *
     * @param mediaType the default item type
     * @param name      name of the full media
     * @param creationDate you can call [Date.getTime] to get this value
     * @param modificationDate you can call [Date.getTime] to get this value
     * @param mime      MIME type of the full media
     * @param size      size of the full media in bytes
     * @param folderId  folder `guid` where to upload the item
     * @param favorite  item favorite status
     * @param clientProperties client defined properties (e.g. classification)
     * @param localUri (Optional) local uri to the data the Item represents.
     * @see com.gallavio.media.model.Item.MediaType
     */
    fun createItem(
      mediaType: Item.MediaType,
      name: String,
      creationDate: Long,
      modificationDate: Long,
      mime: String,
      size: Long,
      folderId: Long,
      favorite: Boolean,
      clientProperties: List<ClientProperty>,
      localUri: String?
    ): Item {
      // The when is exhaustive, so a new MediaType value needs its own branch here.
      val item: Item = when (mediaType) {
        Item.MediaType.Picture -> Picture()
        Item.MediaType.Video -> Video()
        Item.MediaType.File -> File()
        Item.MediaType.Music -> Track()
      }
      item.name = name
      item.creationdate = creationDate
      item.modificationdate = modificationDate
      item.mime = mime
      item.size = size
      item.folderId = folderId
      item.setIsFavorite(favorite)
      item.clientProperties = clientProperties
      item.localUri = localUri
      return item
    }
  }

  private val uploadSapiMeta: UploadSapi by lazy {
    authenticatedRestProvider.createService(UploadSapi::class.java)
  }

  // load the upload url from the repository, then
  // create the sapi for that url
  private fun loadSapi(): Single<UploadSapi> =
    uploadUrlRepository.getUploadUrl().map {
      authenticatedRestProvider.createServiceForUrl(UploadSapi::class.java, it)
    }

  /**
   * Saves the metadata of the item on the server
   *
   * @param item The media Item that will be uploaded later by the [startUpload] function
   * @return a [Single] that contains the [Long] id returned by the server on success.
   */
  override fun estimateUploadSize(item: Item): Single<Long> =
    SaveMetadataHelper.validatedSingle(item)
      .map(MetadataRequestMapper)
      .flatMap { uploadSapiMeta.saveMetadata(item.mediatype.value, it) }
      .map(MetadataResponseValidator)
      .map(MetadataIdMapper)

  /**
   * Return the already uploaded bytes
   * If an upload was interrupted and we need to resume it, call this sapi to understand from
   * which point we can start the upload again.
   *
   * @param item The media Item that will be uploaded later by the [startUpload] function
   * @return a [Single] that contains a [Long] of the already uploaded bytes on success.
   */
  override fun getUploadedSize(item: Item): Single<Long> =
    RemoteBinaryLengthHelper.validatedItemSingle(item)
      .map(UploadHeadersMapper)
      .flatMap { uploadSapiMeta.getRemoteBinaryLength(item.mediatype.value, it) }
      .map(RemoteLengthMapper(item))
      // a 308 error still carries the uploaded range, any other error is passed on
      .onErrorResumeNext(ResumeOffsetErrorHandler)

  /**
   * Start upload operation
   * This sapi can be used to:
   * - perform a normal upload
   * - perform an asynchronous upload
   * - continue a failed upload
   *
   * @param item Metadata for the entity that we want to upload.
   * @param inputStream The InputStream to upload.
   * @param acceptAsyncUpload Whether or not the client accepts to have an asynchronous upload
   * response.
   * @param fromByte If resuming the upload of a file which was partially uploaded, the byte from
   * which to continue. If not resuming an upload, this value should be 0 or negative.
   * @return [ICancelableUpload] Wrapper for the original call.
   */
  override fun startUpload(
    item: Item,
    inputStream: InputStream,
    acceptAsyncUpload: Boolean,
    fromByte: Long
  ): ICancelableUpload {
    var call: Call<UploadResponse>? = null
    var cancelled = false

    return CancelableUpload(
      {
        // The upload URL is loaded again on every subscription, so each upload uses the current
        // URL. Metadata calls instead use the fixed uploadSapiMeta.
        loadSapi().toFlowable().flatMap { sapi ->
          return@flatMap Flowable.create<UploadResult>(
            { em ->

              if (cancelled) {
                em.tryOnError(UploadCanceledException("Upload cancelled"))
              } else {
                try {
                  val markableStream = UploadHelper.markableStream(inputStream)

                  var uploadSize = item.size
                  UploadHelper.validateItem(item)
                  // The skip must happen before mark. Otherwise a reset would rewind to the start
                  // of the file and resend bytes the server already has.
                  if (fromByte > 0) {
                    markableStream.skip(fromByte)
                    // The body length must match the bytes left after the skip. For example, size
                    // 5000 from byte 1000 sends 4000.
                    uploadSize -= fromByte
                  }

                  // Lets the stream be reset to this point whatever amount of data is read
                  markableStream.mark(Int.MAX_VALUE)

                  val contentType: String = item.mime
                  val requestBody = UploadHelper.wrapCountingRequestBody(
                    UploadHelper.createRequestBody(contentType, markableStream, uploadSize),
                    em,
                    fromByte
                  )

                  val headers = UploadHelper.uploadHeaders(item, fromByte)
                  // call is stored before execute so the cancel action can reach a request that is
                  // already running.
                  call = sapi.upload(item.mediatype.value, requestBody, acceptAsyncUpload, headers)
                  // let is used because call is a captured var and cannot be smart-cast.
                  call?.let {
                    val response = it.execute()
                    UploadHelper.checkResponse(response)
                    // checkResponse has already failed on an unsuccessful response. It also reads
                    // the body, so a successful response with an empty body fails there.
                    val responseBody = response.body()!!
                    em.onNext(UploadResult.createCompletedResult(responseBody))
                    em.onComplete()
                  }
                } catch (e2: Exception) {
                  var throwable: Exception = e2
                  // When execute throws because the call was cancelled, the failure is reported as
                  // UploadCanceledException instead of the underlying I/O error.
                  if (call != null && call!!.isCanceled) {
                    throwable = UploadCanceledException("Upload cancelled")
                  }
                  // tryOnError does not raise the error globally when the subscriber has already
                  // gone away after cancel.
                  em.tryOnError(throwable)
                }
              }
            },
            BackpressureStrategy.LATEST
          )
        }
      },
      {
        // The call is cancelled first, then the flag is set. The flag only covers a subscription
        // that starts after cancel, where no call exists yet.
        call?.cancel()
        cancelled = true
      }
    )
  }

  private class SaveMetadataHelper {
    companion object {
      internal fun buildRequest(item: Item): BaseApiWrapper<UploadSaveMetadataRequest> =
        BaseApiWrapper(
          UploadSaveMetadataRequest(
            item.name,
            UtcDateFormat.DEFAULT.format(item.creationdate),
            UtcDateFormat.DEFAULT.format(item.modificationdate),
            item.mime,
            item.size,
            item.clientProperties ?: emptyList(),
            item.folderId,
            item.isFavorite,
            if (item.guid > -1) item.guid else null
          )
        )

      internal fun checkSaveMetadataResponse(
        saveMetadataResponse: UploadSaveMetadataResponse
      ): UploadSaveMetadataResponse =
        if (saveMetadataResponse.error != null) {
          // Throwing inside map turns a reported server error into an error of the returned
          // Single.
          throw SAPIException(saveMetadataResponse.error)
        } else {
          saveMetadataResponse
        }

      private class MetadataItemCallable(private val item: Item) : Callable<Item> {
        override fun call() = item.apply {
          // A null or empty name or mime makes the Single fail before the request is built.
          name.takeIf { !it.isNullOrEmpty() } ?: throw IllegalArgumentException(
            "Item name cannot be null or empty"
          )
          mime.takeIf { !it.isNullOrEmpty() } ?: throw IllegalArgumentException(
            "Mime type cannot be null or empty"
          )
        }
      }

      fun validatedSingle(item: Item): Single<Item> = Single.fromCallable(
        MetadataItemCallable(
          item
        )
      )
    }
  }

  private object MetadataRequestMapper :
    RxFunction<Item, BaseApiWrapper<UploadSaveMetadataRequest>> {
    override fun apply(item: Item) = SaveMetadataHelper.buildRequest(item)
  }

  private object MetadataResponseValidator :
    RxFunction<UploadSaveMetadataResponse, UploadSaveMetadataResponse> {
    override fun apply(
      metaDataResponse: UploadSaveMetadataResponse
    ) = SaveMetadataHelper.checkSaveMetadataResponse(metaDataResponse)
  }

  private object MetadataIdMapper : RxFunction<UploadSaveMetadataResponse, Long> {
    override fun apply(metaDataResponse: UploadSaveMetadataResponse) = metaDataResponse.id.toLong()
  }

  private class RemoteBinaryLengthHelper {
    companion object {
      private fun parseRangeEnd(rangeValue: String?): Long = when {
        rangeValue == null -> {
          0L
        }
        else -> {
          val startOfRangeEnd = rangeValue.indexOf("-")
          when (startOfRangeEnd) {
            -1 -> {
              // Bad response. No range end found
              0L
            }
            else -> {
              try {
                // Range end is inclusive, so the next byte to send is end + 1. For example,
                // "bytes=0-1023" gives 1024. A missing dash or an unparseable end gives 0, and the
                // upload restarts from the first byte.
                1 + rangeValue.substring(startOfRangeEnd + 1).trim().toLong()
              } catch (e: Exception) {
                0L
              }
            }
          }
        }
      }

      private fun lengthFromHeaders(
        response: Response<RemoteBinaryLengthError>,
        item: Item
      ): Long =
        when {
          // The header must be exactly "0". A missing Content-Length falls through to the body
          // check and gives 0, not the full size.
          response.headers()["Content-Length"] == "0" -> {
            // No content: the whole item is already on the server
            item.size
          }
          else -> {
            // If the body carries no error, nothing is known to be stored, so the upload starts
            // from 0.
            val body = response.body()
            if (body?.error != null) {
              throw SAPIException(body.error)
            }
            0L
          }
        }

      internal fun contentRangeHeaders(item: Item): Map<String, String> =
        mapOf(
          "x-gallavio-id" to item.guid.toString(),
          "Content-Range" to "bytes */${item.size}"
        )

      /**
       * This handles a 308 that arrives as an HttpErrorException. resumeOffset handles a 308 that
       * arrives as a normal Response, so both paths must parse Range the same way.
       */
      internal fun resumeOnError(error: Throwable): SingleSource<out Long> =
        // 308: Resume Incomplete
        if (error is HttpErrorException &&
          error.code == 308
        ) {
          val headers = error.headers
          // Only the first Range value is read. If there is no Range header, the offset is 0.
          val rangeHeader = headers["Range"] as List<String>?
          Single.just(parseRangeEnd(rangeHeader?.firstOrNull()))
        } else {
          Single.error(error)
        }

      internal fun resumeOffset(
        serverResponse: Response<RemoteBinaryLengthError>,
        item: Item
      ): Long = if (serverResponse.code() == 308) {
        val rangeValue = serverResponse.headers()["Range"]
        rangeValue?.let { parseRangeEnd(it) } ?: 0L
      } else if (serverResponse.isSuccessful) {
        lengthFromHeaders(serverResponse, item)
      } else {
        throw HttpException(serverResponse)
      }

      private class ResumeItemCallable(private val item: Item) : Callable<Item> {
        override fun call(): Item = item.apply {
          // A guid or size of 0 is rejected before any request is made, because both are needed in
          // the Content-Range query.
          if (guid == 0L) {
            throw IllegalArgumentException("Item guid is mandatory")
          }
          if (size == 0L) {
            throw IllegalArgumentException("Item size is mandatory")
          }
        }
      }

      fun validatedItemSingle(item: Item): Single<Item> =
        Single.fromCallable(ResumeItemCallable(item))
    }
  }

  private object ResumeOffsetErrorHandler : RxFunction<Throwable, SingleSource<out Long>> {
    override fun apply(it: Throwable): SingleSource<out Long> =
      RemoteBinaryLengthHelper.resumeOnError(it)
  }

  private object UploadHeadersMapper : RxFunction<Item, Map<String, String>> {
    override fun apply(it: Item): Map<String, String> = RemoteBinaryLengthHelper.contentRangeHeaders(it)
  }

  private class RemoteLengthMapper(val item: Item) : RxFunction<Response<RemoteBinaryLengthError>, Long> {
    override fun apply(it: Response<RemoteBinaryLengthError>): Long =
      RemoteBinaryLengthHelper.resumeOffset(it, item)
  }

  private class UploadHelper {
    companion object {
      private fun checkError(response: UploadResponse): UploadResponse =
        if (response.error != null) {
          throw SAPIException(response.error)
        } else {
          response
        }

      fun wrapCountingRequestBody(
        requestBody: RequestBody,
        emitter: FlowableEmitter<UploadResult>,
        offset: Long
      ) = ProgressRequestBody(
        requestBody,
        offset
      ) { emitter.onNext(UploadResult.createProgressResult(it)) }

      /**
       * The stream has to support mark/reset so the body can be rewound to the marked point. A
       * FileInputStream is wrapped to get this, and any other unmarkable stream is rejected.
       */
      fun markableStream(inputStream: InputStream) = when {
        inputStream.markSupported() -> inputStream
        inputStream is FileInputStream -> ResettableFileInputStream(inputStream)
        else -> throw Exception("InputStream must be markable or a FileInputStream")
      }

      fun createRequestBody(contentType: String, markableStream: InputStream, uploadSize: Long) =
        StreamRequestBodyFactory.DEFAULT.create(
          MediaType.get(contentType),
          markableStream,
          uploadSize
        )

      fun uploadHeaders(item: Item, offset: Long): Map<String, String> {
        val headers = hashMapOf(
          "x-gallavio-file-size" to item.size.toString(),
          "x-gallavio-id" to item.guid.toString()
        )

        if (offset > 0) {
          // The range is inclusive and ends at the last byte. For example, offset 1000 with size
          // 5000 gives "bytes 1000-4999/5000".
          headers["Content-Range"] = "bytes ${offset}-${item.size - 1}/${item.size}"
        }
        if (item.isMovie) {
          headers["x-gallavio-thumbnailoffset"] = "1"
        }
        return headers
      }

      fun validateItem(item: Item) {
        if (item.mime.isNullOrEmpty()) {
          throw IllegalArgumentException("Mime type cannot be null or empty")
        }

        // A size of 0 would produce an empty body. On resume it would also produce an invalid
        // Content-Range end.
        if (item.size == 0L) {
          throw IllegalArgumentException("Size cannot be 0")
        }

        if (item.guid == 0L) {
          throw IllegalArgumentException("Item guid is mandatory")
        }
      }

      fun checkResponse(response: Response<UploadResponse>) {
        if (!response.isSuccessful) {
          throw HttpException(response)
        } else {
          checkError(response.body()!!)
        }
      }
    }
  }
}
