/*
 * Extensions that reduce a URL to its action query parameters and mask a request's Authorization
 * header.
 */
package app.http2

import okhttp3.HttpUrl
import okhttp3.Request

/**
 * Example: ?action=login&token=x&id=3 becomes ?action=login, and every action value is kept.
 */
fun HttpUrl.dropAllParametersExceptAction(): HttpUrl {
    val webUrlBuilder = newBuilder()
    queryParameterNames()
            .filterNot { it == "action" }
            .forEach { webUrlBuilder.removeAllQueryParameters(it) }
    return webUrlBuilder.build()
}

/**
 * Returns the same request when no Authorization header exists; otherwise all its values are
 * replaced by one masked value.
 */
fun Request.hideAuthorization(): Request {
    return if (header("Authorization") != null) {
        newBuilder()
                .header("Authorization", "********")
                .build()
    } else {
        this
    }
}
