package network

import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.SAPIException

/**
 * Passes the wrapper on, or throws its server error as a SAPIException.
 */
fun <T> BaseApiWrapper<T>.throwIfError(): BaseApiWrapper<T> {
    if (error != null) throw SAPIException(error.code, error.message)
    return this
}
