/*
 * Resolves the upload URL from system information. It falls back to a fixed default URL whenever
 * that lookup fails, yields nothing, or has no URL.
 */
package app.transfer

import com.gallavio.systeminformation.model.SystemInformation
import io.reactivex.Maybe
import io.reactivex.MaybeSource
import io.reactivex.Single
import io.reactivex.functions.Function
import systeminformation.SystemInformationSource

class SystemInformationUploadUrlProvider(private val systemInformationRepository: SystemInformationSource,
                        private val defaultUrl: String
) : com.gallavio.upload.sapi.UploadUrlProvider {

    override fun getUploadUrl(): Single<String> {
        // Starting from a dummy value defers the repository call until subscription. An error from
        // that call, whether thrown or emitted, becomes an empty result through onErrorComplete,
        // and toSingle then supplies the default.
        return Maybe.just(1)
            .flatMap(object: Function<Int, MaybeSource<out SystemInformation>> {
                override fun apply(t: Int): MaybeSource<out SystemInformation> {
                    return systemInformationRepository.getSystemInformation().toMaybe()
                }
            })
            .onErrorComplete()
            .map(object: Function<SystemInformation, String> {
                override fun apply(t: SystemInformation): String {
                    return t.uploadUrl ?: defaultUrl
                }
            })
            .toSingle(defaultUrl)
    }
}
