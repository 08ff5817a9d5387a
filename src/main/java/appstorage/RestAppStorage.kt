/*
 * Serves AppStorage's system information over REST by delegating each request to a
 * SystemInformationSapi built once from the service factory.
 */
package appstorage

import app.http.ServiceFactory
import com.gallavio.systeminformation.model.SystemInformation
import com.gallavio.systeminformation.sapi.SystemInformationSapi
import io.reactivex.Single

class RestAppStorage(restProvider: ServiceFactory) : AppStorage {
    /**
     * Created once per storage instance, so every call reuses this service.
     */
    private val systemInformationSapi: SystemInformationSapi =
        restProvider.createService(SystemInformationSapi::class.java)

    override fun getSystemInformation(): Single<SystemInformation> =
        systemInformationSapi.getSystemInformation()
}
