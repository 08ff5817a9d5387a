/*
 * Contract for reading, saving and refreshing system information; get defaults to a non-forced
 * read.
 */
package systeminformation

import com.gallavio.systeminformation.model.SystemInformation
import io.reactivex.Single

interface SystemInformationSource {

    fun getSystemInformation(): Single<SystemInformation>

    fun saveSystemInformation(systemInformation: SystemInformation)

    fun get(forceRefresh: Boolean = false): Single<SystemInformation>
}
