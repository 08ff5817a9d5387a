/*
 * Gson helpers for optional JSON fields and for turning SAPI error payloads into SAPIException.
 * throwIfSapiError parses a raw response body as a BaseApiWrapper and throws when it carries an
 * error, while throwIfSAPIError does the same for a wrapper that is already parsed.
 */
package app.network

import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.ErrorWrapper
import com.gallavio.sapi.SAPIException
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import okhttp3.ResponseBody
import java.io.IOException
import java.io.Serializable

fun JsonObject.optLong(what: String, fallback: Long?): Long? {
    return if (has(what)) {
        // A present key must hold a primitive; a JSON null or an object under that key makes the
        // getter throw instead of returning the fallback.
        getAsJsonPrimitive(what).asLong
    } else fallback
}

@JvmOverloads
fun JsonObject.optString(what: String, default: String = ""): String {
    return if (has(what)) {
        getAsJsonPrimitive(what).asString
    } else default
}

private fun ResponseBody.parseErrorWrapper(): ErrorWrapper? {
    val errorWrapperType = object : TypeToken<BaseApiWrapper<*>>() {}.type
    // The body is read as text and parsed with a wildcard wrapper type, so only the error part is
    // used, whatever the payload type.
    val wrapper: BaseApiWrapper<*> = Gson().fromJson(this.string(), errorWrapperType)
    return wrapper.error
}

@Throws(SAPIException::class)
fun <T : Serializable> BaseApiWrapper<T>.throwIfSAPIError(): BaseApiWrapper<T> {
    if (isErrorResponse) {
        throw SAPIException(error)
    }
    return this
}

@Throws(SAPIException::class, IOException::class)
fun ResponseBody.throwIfSapiError(): ResponseBody {
    // A zero-length body is returned without parsing; otherwise a non-null error becomes a
    // SAPIException built from its code, message and data.
    if (contentLength() != 0L) {
        parseErrorWrapper()?.let { error ->
            throw SAPIException(error.code, error.message, error.data)
        }
    }
    return this
}
