package client

import com.gallavio.systeminformation.model.SystemInformation
import io.reactivex.Single

/**
 * Fetches the server's system information.
 */
interface SystemInformationClient {
    fun getSystemInformation(): Single<SystemInformation>
}
