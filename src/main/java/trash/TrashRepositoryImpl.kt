/*
 * Empties the trash through a generated trash service. The raw response body is checked for a SAPI
 * error, then dropped, so the caller sees only success or failure.
 */
package trash

import app.http.ServiceFactory
import app.network.throwIfSapiError
import com.gallavio.sapi.SAPIException
import com.gallavio.trash.sapi.TrashSapi
import io.reactivex.Completable
import java.io.IOException
import okhttp3.ResponseBody
import io.reactivex.functions.Function as RxFunction

internal class TrashRepositoryImpl(authenticatedRestProvider: ServiceFactory) : TrashRepository {

    private val trashSapi: TrashSapi = authenticatedRestProvider.createService(TrashSapi::class.java)

    override fun emptyTrash(): Completable {
        // If the body carries a SAPI error, TrashResponseMapper throws and the Completable fails.
        // Otherwise ignoreElement turns the body into plain completion.
        return trashSapi.emptyTrash()
                .map(TrashResponseMapper)
                .ignoreElement()
    }

    private object TrashResponseMapper : RxFunction<ResponseBody, ResponseBody> {
        @Throws(SAPIException::class, IOException::class)
        override fun apply(it: ResponseBody) = it.throwIfSapiError()
    }
}
