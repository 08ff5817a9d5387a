/*
 * Exposes the link API through a generated DorleVan service. Each response goes through a chain of
 * mappers: first the SAPI error check, then extraction. A server error therefore surfaces as an Rx
 * error instead of a value.
 */
package dorlevan

import app.http.ServiceFactory
import app.network.throwIfSapiError
import app.network.throwIfSAPIError
import com.gallavio.dorlevan.model.MediaSharedLink
import com.gallavio.dorlevan.sapi.DeleteMediaLinksRequest
import com.gallavio.dorlevan.sapi.MediaGetLinksResponse
import com.gallavio.dorlevan.sapi.DorleVanSapi
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.SAPIException
import io.reactivex.Completable
import io.reactivex.Single
import java.io.IOException
import io.reactivex.functions.Function as RxFunction

internal class DorleVanApiImpl(authenticatedRestProvider: ServiceFactory) : DorleVanApi {

    private val dorleVanSapi: DorleVanSapi = authenticatedRestProvider.createService(DorleVanSapi::class.java)

    override fun getDorleVan(limit: Int, cursor: String?): Single<List<MediaSharedLink>> {
        // The error check must run before CursorListMapper, which reads the data without checking
        // for errors.
        return dorleVanSapi.getMediaLinks(limit, cursor)
                .map(GetLinksResponseMapper)
                .map(CursorListMapper)
    }

    override fun deleteMediaLinks(linkIds: List<Long>): Completable {
        val request = DeleteMediaLinksRequest(linkIds)
        // The id list is wrapped in a BaseApiWrapper envelope. After the body is checked,
        // ignoreElement drops it, so callers see only completion or an error.
        return dorleVanSapi.deleteMediaLinks(BaseApiWrapper(request))
                .map(DeleteResponseMapper)
                .ignoreElement()
    }

    /**
     * An exception thrown from apply becomes the stream's onError.
     */
    private object DeleteResponseMapper : RxFunction<okhttp3.ResponseBody, okhttp3.ResponseBody> {
        @Throws(SAPIException::class, IOException::class)
        override fun apply(it: okhttp3.ResponseBody) = it.throwIfSapiError()
    }

    private object GetLinksResponseMapper : RxFunction<BaseApiWrapper<MediaGetLinksResponse>, BaseApiWrapper<MediaGetLinksResponse>> {
        @Throws(SAPIException::class)
        override fun apply(it: BaseApiWrapper<MediaGetLinksResponse>) = it.throwIfSAPIError()
    }

    /**
     * Builds the result from data.createCursorList().
     */
    private object  CursorListMapper : RxFunction<BaseApiWrapper<MediaGetLinksResponse>, List<MediaSharedLink>> {
        override fun apply(it: BaseApiWrapper<MediaGetLinksResponse>): List<MediaSharedLink> {
            return it.data.createCursorList()
        }
    }
}
